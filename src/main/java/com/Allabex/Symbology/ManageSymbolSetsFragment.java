/*
 * Lists symbol sets for management. Tapping a row opens EditSymbolSetActivity; long-pressing a set
 * that is not built in starts a contextual action mode, in which taps toggle selection and the
 * delete action removes the chosen sets after confirmation. Rows can be reordered by dragging
 * through an ItemTouchHelper, which a row's grip starts via onStartDrag. Between onResume and
 * onPause, two local broadcast receivers reload the list on job updates and show job error
 * dialogs. The add option appears only when licensing allows pro icons.
 */
package com.Allabex.Symbology;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.Allabex.AllabexMaps;
import com.Allabex.ImportExport.ImportFeatureActivity;
import com.Allabex.JobProcessor.JobProcessor;
import com.Allabex.Licensing.LicensingManager;
import com.Allabex.Model.ImportJob;
import com.Allabex.Model.SymbolSet;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.Allabex.UI.ClickableViewHolder;
import com.Allabex.UI.DividerItemDecoration;
import com.Allabex.UI.DragDropSupport.DragItemTouchHelperCallback;
import com.Allabex.UI.DragDropSupport.OnStartDragListener;
import com.Allabex.UI.RecyclerViewSelectionSupport;

import java.util.ArrayList;
import java.util.List;

public class ManageSymbolSetsFragment extends Fragment implements ClickableViewHolder.ViewClickedCallback, OnStartDragListener {

    private RecyclerView recyclerView;
    private ManageSymbolSetsRecyclerAdapter adapter;
    /**
     * Shared with the adapter so rows can draw their selected state; keys are adapter positions.
     */
    private RecyclerViewSelectionSupport selectionSupport = new RecyclerViewSelectionSupport();
    /**
     * Non-null only while the contextual mode is active; onItemClicked uses this to choose between
     * toggling selection and opening the editor.
     */
    private ActionMode actionMode;
    private BroadcastReceiver updateReceiver;
    private ShowErrorMessageReceiver errorReceiver = null;
    private ItemTouchHelper touchHelper;

    public ManageSymbolSetsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containter, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.manage_symbol_sets_fragment, containter, false);
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new ManageSymbolSetsRecyclerAdapter(getActivity(), selectionSupport, this, this);
        ItemTouchHelper.Callback callback =
                new DragItemTouchHelperCallback(adapter);
        // Drag and move events reach the adapter through DragItemTouchHelperCallback.
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        touchHelper.startDrag(holder);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.manage_symbol_set_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (!LicensingManager.canImportProIcons()) {
            // Runs on each menu preparation; without pro-icon licensing the add option is removed.
            menu.removeItem(R.id.add_new_symbol_set);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                Activity activity = getActivity();

                if (activity != null) {
                    activity.finish();
                }

                return true;
            case R.id.add_new_symbol_set:
                // Limits the import screen to symbol sets only
                Intent i = new Intent(getActivity(), ImportFeatureActivity.class);
                i.putExtra("IMPORT_SYMBOLS_ONLY", true);
                // Returning from the import screen triggers onResume, which reloads the list.
                startActivityForResult(i, 2001);

                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClicked(int position, View view) {

        if (actionMode != null) {

            // Built-in sets are never selectable, so taps on them are ignored in this mode.
            if (adapter.getItem(position).isBuiltIn) {
                return;
            }

            boolean isItemSelected = selectionSupport.isItemSelected(position);
            selectionSupport.setItemSelected(position, !isItemSelected);

            // ends the action mode once no items are selected
            SparseBooleanArray selectedItems = selectionSupport.getCheckedItemPositions();

            boolean hasSelectedItems = false;

            // Deselected positions can remain in the array as false, so the loop looks for any
            // true value. For example, {0:false, 2:true} keeps the mode open, while {0:false}
            // finishes it.
            for (int i = 0; i < selectedItems.size(); i++) {
                hasSelectedItems = selectedItems.valueAt(i);

                if (hasSelectedItems) break;
            }

            if (!hasSelectedItems) {
                actionMode.finish();
            }

            adapter.notifyItemChanged(position);
        }
        else {
            Intent i = new Intent(getActivity(), EditSymbolSetActivity.class);
            // The UUID travels as a serializable extra that EditSymbolSetFragment casts back to
            // UUID.
            i.putExtra(EditSymbolSetFragment.SYMBOL_SET_ID, adapter.getItem(position).id);
            startActivity(i);
        }
    }

    @Override
    public boolean onItemLongClicked(int position, View view) {

        // Assumes the host activity is an AllabexMapsActionBarActivity, whose toolbar starts the
        // action mode.
        AllabexMapsActionBarActivity activity = (AllabexMapsActionBarActivity) getActivity();

        // Built-In Symbol Set is not available for any kind of multiple selection
        if (adapter.getItem(position).isBuiltIn) {
            // Returns true so the long press counts as handled even though nothing happens.
            return true;
        }

        actionMode = activity.getToolbar().startActionMode(new ManageSymbolSetActionModeCallback());
        actionMode.setTitle(getString(R.string.manage_symbol_sets));

        selectionSupport.setItemSelected(position, true);

        adapter.selectionSupport = selectionSupport;
        adapter.notifyItemChanged(position);
        return true;
    }

    class ManageSymbolSetActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.delete_only_action_mode_menu, menu);
            // Stored here as well as from startActionMode's return value, so the field is set
            // during creation.
            actionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False because nothing in the menu changes after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            int id = item.getItemId();

            switch(id) {
                case R.id.delete:
                    final List<SymbolSet> symbolSetsToBeDeleted = getSelectedItems();

                    if (symbolSetsToBeDeleted == null) return true;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.delete_symbol_set_title);
                    builder.setMessage(R.string.delete_symbol_set_message);

                    builder.setNegativeButton(R.string.no_button_text, null);
                    // Deletion runs only on the positive button; the negative button just
                    // dismisses, keeping the mode and selection.
                    builder.setPositiveButton(R.string.yes_button_text, (dialog, which) -> {

                        deleteSymbolSets(symbolSetsToBeDeleted, dialog, which);
                    });

                    builder.show();


                    return true;
                default:
                    break;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing choices and redrawing every row removes selection highlights however the
            // mode ended.
            selectionSupport.clearChoices();
            adapter.notifyDataSetChanged();
            actionMode = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Receivers exist only while resumed, so broadcasts sent while paused are missed; the
        // reload in onResume catches up.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        updateReceiver = null;

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(errorReceiver);
        errorReceiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads first so changes made while paused, such as a renamed set or an import, are
        // shown.
        adapter.reload();

        updateReceiver = new UpdateSymbolSetReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter("com.Allabex.JobProcessor.UPDATE_LIST_ITEMS"));

        errorReceiver = new ShowErrorMessageReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(errorReceiver, new IntentFilter("com.Allabex.JobProcessor.DISPLAY_ERROR_MESSAGE"));
    }

    private void deleteSymbolSets(List<SymbolSet> symbolSetsToBeDeleted, DialogInterface dialog, int which) {

        JobProcessor instance = JobProcessor.instance();

        for (SymbolSet symbolSet : symbolSetsToBeDeleted) {

            // Pauses the processor before each set so jobs stop advancing while records are
            // removed; it is resumed once after the loop.
            instance.pauseProcessor(true);

            ImportJob importJob = ImportJob.getJobForId(symbolSet.id);

            if (importJob != null) {
                // Halts any running import for this set, then deletes the job record and after it
                // the set.
                instance.haltProcessingForJob(importJob, true);
                importJob.delete();
            }

            symbolSet.delete();

        }

        instance.pauseProcessor(false);

        // Ending the mode clears the selection through onDestroyActionMode; the reload after it
        // drops the deleted rows.
        actionMode.finish();

        adapter.reload();
    }

    public List<SymbolSet> getSelectedItems() {

        // Maps checked positions from the selection helper back to adapter items, keeping only
        // entries whose value is true.
        SparseBooleanArray radioChoiceArray = selectionSupport.getCheckedItemPositions();
        List<SymbolSet> selectedItems = new ArrayList<SymbolSet>();

        if (radioChoiceArray == null) {
            return selectedItems;
        }

        int size = radioChoiceArray.size();

        for (int i=0; i<size;  i++) {

            if (!radioChoiceArray.valueAt(i)) continue;

            // Keys outside the current item range are skipped, as after a reload that shortened
            // the list.
            int position = radioChoiceArray.keyAt(i);

            if (position < 0 || position >= adapter.getItemCount()) continue; // sanity check

            selectedItems.add(adapter.getItem(position));
        }

        return selectedItems;
    }

    /**
     * Any update broadcast reloads the whole list rather than single rows.
     */
    class UpdateSymbolSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.reload();
        }
    }

    class ShowErrorMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The intent must carry extras with the message; the title extra is optional and falls
            // back to the generic error string.
            String errorMessage = intent.getExtras().getString("com.Allabex.JobProcessor.ERROR_MESSAGE_EXTRA");
            String errorTitle = AllabexMaps.getCurrentInstance().getString(R.string.error);

            if (intent.hasExtra("ERROR_MESSAGE_TITLE_EXTRA")) {
                errorTitle = intent.getStringExtra("ERROR_MESSAGE_TITLE_EXTRA");
            }

            showErrorDialog(errorTitle, errorMessage);
        }
    }

    public void showErrorDialog(String title, String message) {

        Activity activity = getActivity();

        // Broadcasts can arrive while the fragment is detached or its activity is finishing, and
        // then no dialog is shown.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setPositiveButton(R.string.ok, null).create();

        alertDialog.setIcon(R.drawable.warningyellow);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.show();
    }
}
