/*
 * Base for map tools that run as a retained fragment paired with a toolbar action mode. start adds
 * the fragment to the main layout, and onAttach stores the hosting map activity. onCreateView then
 * uses that activity to hide the bottom sheet, start the action mode and build the subclass view,
 * and it turns off the collection grid, double-tap and feature selection. Closing the action mode
 * makes Callback remove the fragment, and onDetach restores those settings and clears the stored
 * activity.
 */
package com.Allabex.Tools.Measure;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.Allabex.MapView.MapView;
import com.Allabex.MapView.ViewMapActivity;
import com.Allabex.R;
import com.Allabex.Tools.Tool;
import com.Allabex.UI.AllabexMapsActionBarActivity;
import com.android.gallery3d.ui.GLView;

public abstract class ActionModeBasedTool extends Fragment implements Tool {
    /**
     * Set in onAttach and cleared in onDetach. The synchronized accessors guard it, but
     * onCreateView, onDetach and Callback read the field directly.
     */
    private ViewMapActivity  mapActivity = null;
    /**
     * Holds the handle returned by startActionMode in onCreateView, and is reset to null on each
     * attach and each detach.
     */
    ActionMode               actionMode = null;
    private GLView overlay = null;

    /**
     * Hook for subclasses to supply their own action mode behavior. The default Callback has no
     * menu items and only removes the tool when the action mode ends; it ignores the map activity
     * argument.
     */
    protected Callback createActionModeCallback(final ViewMapActivity mapActivity) {
        return new Callback();
    }

    protected final synchronized ViewMapActivity getMapActivity() {
        return mapActivity;
    }

    private synchronized void setMapActivity(final ViewMapActivity mapActivity) {
        this.mapActivity = mapActivity;
    }

    @Override
    public final boolean start(final ViewMapActivity mapActivity) {
        final FragmentManager manager = mapActivity.getFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.mainLayout, this);
        transaction.commit();
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //   Retaining instance across activity re-creation (e.g. device orientation changes)
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a ViewMapActivity. onCreateView and onDetach depend on
        // this field being set here first.
        setMapActivity((ViewMapActivity) activity);
        actionMode = null;
    }

    @Override
    public void onDetach() {
        // The overlay is removed while holding the GL root view's render lock. The unlock sits in
        // finally, so an exception during removal cannot leave the lock held.
        if (null != overlay) {
            mapActivity.GetGLRootView().renderLock.lock();
            try {
                final MapView mapView = mapActivity.getMapView();
                if (null != mapView && !mapView.isDestroyed()) {
                    mapView.removeComponent(overlay);
                    mapView.invalidate();
                }
            }
            finally {
                mapActivity.GetGLRootView().renderLock.unlock();
            }
        }

        // Reverses each change onCreateView made to the map activity, and gives the compass back
        // its button from the main layout.
        mapActivity.showBottomSheet(true);
        mapActivity.setCollectionGridVisible(true);
        mapActivity.setCompassButton((ImageButton) mapActivity.findViewById(R.id.Compass));
        mapActivity.enableDoubleTapGesture(true);
        mapActivity.enableFeatureSelection(true);

        // Cleared only after the restore calls above, because they still need the activity.
        setMapActivity(null);
        actionMode = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mapActivity.showBottomSheet(false);

        // The action mode runs on the toolbar. When it is closed, Callback.onDestroyActionMode
        // removes this fragment, which leads on to onDetach.
        actionMode = ((AllabexMapsActionBarActivity)getActivity()).getToolbar().startActionMode(createActionModeCallback(mapActivity));

        //   No map-level overlay is set, so the attach code below does not run
        overlay = null;
        if (null != overlay) {
            mapActivity.GetGLRootView().renderLock.lock();
            try {
                final MapView mapView = mapActivity.getMapView();
                if (null != mapView && !mapView.isDestroyed()) {
                    mapView.addComponent(overlay);
                    mapView.invalidate();
                }
            }
            finally {
                mapActivity.GetGLRootView().renderLock.unlock();
            }
        }

        final View toolView = createToolView(inflater, container);

        // The compass is switched to the button inside the tool's view, so createToolView has to
        // return a view containing measure_tool_compass.
        mapActivity.setCompassButton((ImageButton) toolView.findViewById(R.id.measure_tool_compass));
        mapActivity.setCollectionGridVisible(false);
        mapActivity.enableDoubleTapGesture(false);
        mapActivity.enableFeatureSelection(false);

        return toolView;
    }

    // Overridable
    protected View createToolView(final LayoutInflater inflater, final ViewGroup container) {
        return null;
    }

    // Overridable
    protected void releaseResources() {
    }


    /**
     * Default action mode callback. onDestroyActionMode is final, so a subclass callback cannot
     * stop the tool from being removed when the action mode closes.
     */
    public class Callback implements ActionMode.Callback {
        @Override
        public final void onDestroyActionMode(final ActionMode actionMode) {
            // Removal goes through a fragment transaction, so onDetach and onDestroy follow once
            // the transaction is carried out.
            final FragmentManager manager = mapActivity.getFragmentManager();
            final FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(ActionModeBasedTool.this);
            transaction.commit();
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
            return false;
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            return true;
        }
    }
}
