/*
 * Shows one status message, either a searching notice or a no-network notice, in a fragment's text
 * view. Callers may call showSearching or showNoNetwork at any time. The chosen status is kept in
 * a field and shown once onViewCreated has found the text view.
 */
package com.Allabex.NativeMapStore;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Allabex.R;

public class MapStoreStatusFragment extends Fragment {
    enum EStatus {
        eSearching,
        eNoNetwork,
    }

    private TextView statusText;
    /**
     * Starts as searching, so a fragment that gets no call shows the searching text.
     */
    private EStatus status = EStatus.eSearching;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mapstore_searching_progress_fragment, container, false);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onViewCreated (View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        statusText = (TextView) view.findViewById(R.id.status_text);
        // Shows any status that was set before the view existed.
        updateStatusText();
    }

    @Override
    public void onAttach(Context context) {
            super.onAttach(context);
    }

    private void updateStatusText() {

        switch (status) {
            case eNoNetwork:
                statusText.setText(getResources().getString(R.string.no_network));
                break;
            case eSearching:
            // The default case shares the searching branch, so any other value falls back to the
            // searching text.
            default:
                statusText.setText(getResources().getString(R.string.searching_mapstore));
        }
    }

    public void showNoNetwork() {
        status = EStatus.eNoNetwork;
        // Before onViewCreated the text view is still null, so only the status is stored and
        // onViewCreated shows it later.
        if (statusText != null) {
            updateStatusText();
        }
    }

    public void showSearching() {
        status = EStatus.eSearching;
        if (statusText != null) {
            updateStatusText();
        }
    }
}
