/*
 * Draws one row of the symbol-set management list: the set's name, then its icon count, an
 * import-failed message or an indeterminate progress bar, plus a grip for reordering. bind keeps
 * one ProgressReceiver per progress bar in a map the caller owns. When the row is rebound to
 * another set, the receiver is replaced and re-registered so progress broadcasts for that set
 * reach this row. Touching the grip asks the drag listener to start a drag, and the drag callbacks
 * restyle the row.
 */
package com.Allabex.Symbology;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Allabex.Model.ImportJob;
import com.Allabex.Model.SymbolSet;
import com.Allabex.Model.SymbolSetIcon;
import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;
import com.Allabex.UI.DragDropSupport.DragItemTouchHelperViewHolder;
import com.Allabex.UI.DragDropSupport.OnStartDragListener;
import com.Allabex.UI.ProgressReceiver;

import java.util.List;
import java.util.Map;

class ManageSymbolSetItemViewHolder extends ClickableViewHolder implements DragItemTouchHelperViewHolder {

    private TextView nameView;
    private TextView infoView;
    private TextView progressText;
    private ProgressBar progressBar;
    private Context context;
    private View progressView;
    private ImageView gripView;
    private OnStartDragListener dragListener;

    ManageSymbolSetItemViewHolder(View itemView, Context ctx, ViewClickedCallback clickCallback,
            OnStartDragListener dragListener) {

        super(itemView, clickCallback);

        nameView = (TextView) itemView.findViewById(R.id.name);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        context = ctx;
        this.dragListener = dragListener;
        progressText = (TextView) itemView.findViewById(R.id.progress_text);
        progressView = itemView.findViewById(R.id.progress_view);
        gripView = (ImageView) itemView.findViewById(R.id.grip);
        infoView = (TextView) itemView.findViewById(R.id.info);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void bind(SymbolSet set, Map<ProgressBar, ProgressReceiver> map, boolean isCurrentlySelected) {

        nameView.setText(set.name);

        // Keyed by the ProgressBar instance, so a recycled row reuses its receiver while it still
        // shows the same set id.
        ProgressReceiver receiver = map.get(progressBar);

        boolean isNewReceiver = receiver == null || !receiver.getJobId().equals(set.id);

        // A row rebound to a different set unregisters the old receiver first; otherwise it would
        // keep driving this bar with the old set's progress.
        if (isNewReceiver) {

            if (receiver != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }

            receiver = new ProgressReceiver(context, progressBar, progressText, null, set.id);
            // Stays registered while the row is off-screen; in this code it is unregistered only
            // when this bar is rebound to another set.
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.Allabex.UI.ProgressReceiver.IN_PROGRESS"));
            map.put(progressBar, receiver);
        }
        ImportJob symbolImportJob = ImportJob.getJobForId(set.id);

        boolean jobIdentifiedAsStopped = false;
        if (symbolImportJob == null) {
            // No import job left for this set, so show its symbol count
            jobIdentifiedAsStopped = true;

            List<SymbolSetIcon> icons = SymbolSetIcon.getIconsForSetId(set.id);
            // A null icon list counts as zero, giving the plural text for 0 symbols.
            int iconCount = icons != null ? icons.size() : 0;
            String iconCountString = context.getResources().getQuantityString(R.plurals._d_symbol_count_plural, iconCount, iconCount);
            infoView.setText(iconCountString);
        }
        else if (symbolImportJob.state == ImportJob.EJobState.eJobStateProcessingStopped ||
                symbolImportJob.state == ImportJob.EJobState.eJobStateDownloadStopped ||
                symbolImportJob.state == ImportJob.EJobState.eJobStateUnzipStopped) {
            infoView.setText(context.getString(R.string.import_symbol_failed));
            jobIdentifiedAsStopped = true;

        }

        // A job in any state other than the three stopped ones counts as still running, so the row
        // shows the indeterminate bar until the job record is gone or stopped.
        boolean isImportCompleted = jobIdentifiedAsStopped;

        if (isImportCompleted) {
            progressView.setVisibility(View.GONE);
            progressBar.setIndeterminate(false);
            infoView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            infoView.setVisibility(View.GONE);
        }
        // Tells the receiver whether to show progress, matching the visibility chosen just above.
        receiver.setDisplayProgress(!isImportCompleted);


        // Checks the bar's own visibility, not progressView's, and clears text left over from a
        // previous binding.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressText.setText("");
        }

        gripView.setOnTouchListener((v, event) -> onGripTouch(v, event));

        // Built-in sets are not long-clickable, matching the fragment's refusal to select them.
        itemView.setLongClickable(!set.isBuiltIn);
        itemView.setSelected(isCurrentlySelected);
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean onGripTouch(View v, MotionEvent event) {

        // Only ACTION_DOWN starts the drag, and returning false leaves the touch unconsumed.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragListener.onStartDrag(this);
        }

        return false;
    }

    @Override
    public void onItemDragStarted()
    {
        // Lifts and tints the row while it is being dragged.
        ViewCompat.setElevation(itemView, 4.0F);
        itemView.setBackgroundColor(ContextCompat.getColor(context,
                R.color.AllabexMapsPrimaryTransparent2));
    }

    @Override
    public void onItemDragReleased()
    {
        // Keeps the drag elevation. The transparent color is then replaced by the list selector
        // drawable set right after it.
        ViewCompat.setElevation(itemView, 4.0F);
        itemView.setBackgroundColor(Color.TRANSPARENT);

        itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.list_selector));
    }
}
