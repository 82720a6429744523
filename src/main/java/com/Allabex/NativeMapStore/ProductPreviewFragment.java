/*
 * Shows one preview URL in a zoomable WebView and offers a menu action that opens the product's
 * map extents. newInstance stores the URL in a field, onSaveInstanceState saves it, and
 * onCreateView restores it when the fragment is recreated. onCreateView also reads the product
 * item from the host's intent and titles the action bar with it. The item also decides whether the
 * view-extents entry stays in the menu. Touching the page asks ProductPreviewActivity to remove
 * its help message.
 */
package com.Allabex.NativeMapStore;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

public class ProductPreviewFragment extends Fragment {
    /**
     * Bundle key under which onSaveInstanceState stores the URL and onCreateView reads it back.
     */
    private final String urlKey = "url";

    private String url = null;
    private MapItem item = null;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // When the system recreates the fragment through its no-argument constructor, url starts
        // out null, so the saved bundle is its only source; a null saved value leaves the field as
        // it is.
        if (savedInstanceState != null) {
            final String urlFromBundle = savedInstanceState.getString(urlKey);
            if(urlFromBundle != null) {
                url = urlFromBundle;
            }
        }
        View view = inflater.inflate(R.layout.product_preview_fragment, container, false);

        final AllabexMapsActionBarActivity activity = (AllabexMapsActionBarActivity) getActivity();
        if(activity != null) {
            // A null item here later removes the view-extents entry in onPrepareOptionsMenu and
            // makes its handler do nothing.
            item = activity.getIntent().getParcelableExtra("PRODUCT_ITEM_EXTRA");
            if(item != null && item.getTitle() != null) {
                final ActionBar ab = activity.getSupportActionBar();
                if(ab != null) {
                    ab.setTitle(item.getTitle());
                }
            }
        }

        WebView web = (WebView) view.findViewById(R.id.productPreviewWebView);
        // Installing a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app.
        web.setWebViewClient(new WebViewClient());

        web.getSettings().setDisplayZoomControls(false);

        // The handler always returns false, so the WebView still receives the touch for scrolling
        // and pinch zoom after the help message is removed.
        web.setOnTouchListener((view1, motionEvent) ->
                hideHelpMessage(activity, view1, motionEvent));

        web.getSettings().setSupportZoom(true);
        web.getSettings().setBuiltInZoomControls(true);
        web.getSettings().setUseWideViewPort(true);
        // A 10 percent initial scale together with the wide viewport starts the page zoomed far
        // out, and the built-in pinch zoom lets the user zoom in.
        web.setInitialScale(10);

        web.loadUrl(url);

        return view;
    }

    private static boolean hideHelpMessage(AllabexMapsActionBarActivity activityParam, View view, MotionEvent motionEvent) {
        // Precondition: the host must be a ProductPreviewActivity, because the cast throws
        // ClassCastException for any other AllabexMapsActionBarActivity.
        ProductPreviewActivity activity = (ProductPreviewActivity) activityParam;
        if(activity != null) {
            activity.removeHelpMessage();
        }
        return false;
    }

    /**
     * The URL goes into a field rather than fragment arguments, so onSaveInstanceState is what
     * carries it across recreation.
     */
    public static Fragment newInstance(String url) {
        final ProductPreviewFragment fragment = new ProductPreviewFragment();
        fragment.url = url;
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(urlKey, url);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.product_preview_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.view_extents:
                // Without an item the selection is still reported as handled, but nothing starts.
                if(this.item != null) {
                    final Intent productMapIntent = new Intent(getActivity(), ProductMapExtentsActivity.class);
                    productMapIntent.putExtra("PRODUCT_ITEM_EXTRA", this.item);
                    startActivity(productMapIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The entry is removed rather than disabled, so the user never sees a map action for a
        // screen that has no product.
        if(this.item == null) {
            menu.removeItem(R.id.view_extents);
        }
    }
}
