/*
 * Lets the user view and rename one symbol set. onViewCreated reads a UUID from the host intent
 * under SYMBOL_SET_ID, loads the set, lists its icons through EditSymbolSetRecyclerAdapter and
 * fills the title field, which is read-only for built-in sets. The name is written back in
 * onBackPressed, which both the activity's back handling and the up button call. That means
 * titleInput and symbolSet must already be set by onViewCreated.
 */
package com.Allabex.Symbology;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.Allabex.ClearableEditText;
import com.Allabex.Model.SymbolSet;
import com.Allabex.R;
import com.Allabex.UI.DividerItemDecoration;

import java.util.UUID;

public class EditSymbolSetFragment extends Fragment {

    /**
     * Intent extra key holding the set's UUID; ManageSymbolSetsFragment puts it when opening this
     * editor.
     */
    public static final String SYMBOL_SET_ID = "SYMBOL_SET_ID";
    private SymbolSet symbolSet;
    private ClearableEditText titleInput;

    public EditSymbolSetFragment() { }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup containter, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.edit_symbol_sets_fragment, containter, false);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The extra must be present and be a UUID; the lookup result is cast to SymbolSet.
        symbolSet = (SymbolSet) SymbolSet.getForId((UUID)getActivity().getIntent().getExtras().get(SYMBOL_SET_ID));

        recyclerView.setAdapter(new EditSymbolSetRecyclerAdapter(symbolSet.id));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        titleInput = (ClearableEditText) view.findViewById(R.id.symbol_set_title_input);
        titleInput.setText(symbolSet.name);
        titleInput.setEnabled(!symbolSet.isBuiltIn);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                Activity activity = getActivity();

                if (activity != null) {
                    // Saves the title first, because finishing the activity directly does not go
                    // through the activity's onBackPressed.
                    onBackPressed();
                    activity.finish();
                }

                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed () {
        String newName = titleInput.getText().toString();
        // An empty title falls back to the default name, so clearing the field and leaving stores
        // symbol_set_default_name instead of an empty name.
        if (newName.isEmpty()) {
            newName = getString(R.string.symbol_set_default_name);
        }
        symbolSet.updateTitle(newName);
    }
}
