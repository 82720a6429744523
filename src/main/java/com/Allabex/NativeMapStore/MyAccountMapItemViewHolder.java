package com.Allabex.NativeMapStore;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.Map;
import com.Allabex.R;

import java.lang.ref.WeakReference;

/**
 * One row of the account list. It forwards taps, long-presses and download-button taps to the
 * listener.
 */
class MyAccountMapItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
{
    interface OnMyAccountMapItemClickedListener {
        void onMyAccountMapItemClicked(int productId, int position);
        boolean onMyAccountMapItemLongClicked(int productId, int position);
        void onMyAccountMapItemDownloadClicked(int productId);
    }

    private MapItem                         item        = null;
    /**
     * Held weakly so a row does not keep the listener fragment alive.
     */
    private WeakReference<OnMyAccountMapItemClickedListener> listenerRef = null;

    private ImageView                       thumbnailView   = null;
    private TextView                        titleView       = null;
    private TextView                        versionView;
    private TextView                        descriptionView = null;
    private Button downloadButton = null;
    private AsyncTask thumbnailTask = null;


    /** Called on long-press of a list item
     */
    @Override
    public boolean onLongClick(View view)
    {
        OnMyAccountMapItemClickedListener   listener = listenerRef.get();
        // Rows with product id 0 are placeholders, so their long-press is not consumed and no
        // action mode starts.
        return (item.getProductId() != 0 && listener != null && listener.onMyAccountMapItemLongClicked(item.getProductId(), getAdapterPosition()) );
    }

    /** Called on tap of a list item
     */
    @Override
    public void onClick(View view)
    {
        OnMyAccountMapItemClickedListener   listener = listenerRef.get();
        // Taps on placeholder rows, or after the listener is collected, are ignored. The download
        // button shares this handler and is told apart by view id.
        if ((item.getProductId() != 0) && (listener != null))
            if (view.getId() == downloadButton.getId())
                listener.onMyAccountMapItemDownloadClicked(item.getProductId());
            else
                listener.onMyAccountMapItemClicked( item.getProductId(), getAdapterPosition() );
    }


    MyAccountMapItemViewHolder( View v, OnMyAccountMapItemClickedListener listener )
    {
        super(v);

        thumbnailView = (ImageView)v.findViewById(R.id.thumbnail);
        titleView = (TextView)v.findViewById(R.id.title);
        versionView = (TextView)v.findViewById(R.id.version_number);
        descriptionView = (TextView)v.findViewById(R.id.description);
        downloadButton = (Button)v.findViewById(R.id.download_button);
        downloadButton.setOnClickListener(this);

        // Set up the gesture listener for the item, and a listener to pass
        // the events back to the right place
        v.setOnClickListener(this);
        v.setOnLongClickListener(this);

        listenerRef = new WeakReference<>(listener);
    }


    /* Set the title, description & thumbnail
     */
    public void bind(MapItem item, boolean selected, boolean selectionChanged)
    {
        // A null entry leaves the row showing what it had before.
        if (item == null)
            return;

        this.item = item;

        if( titleView != null )
        {
            titleView.setText( item.getTitle() );
        }
        if (versionView != null){
            // The version label appears only from version 2 up.
            if(this.item.getVersionNumber() > 1) {
                versionView.setVisibility(View.VISIBLE);
                versionView.setText(String.format( AllabexMaps.getAppContext().getString(R.string.myaccount_list_item_version_number), this.item.getVersionNumber()));
            }
            else {
                versionView.setVisibility(View.GONE);
            }
        }
        if( descriptionView != null )
        {
            descriptionView.setText( item.getDescription() );
        }
        if( downloadButton != null )
        {
            // Hidden in selection mode and on placeholder rows.
            downloadButton.setVisibility((selectionChanged || this.item.getProductId()==0)?View.GONE:View.VISIBLE);

            // The label shows whether the product is already installed locally.
            if( Map.productExists(this.item.getProductId()) ) {
                downloadButton.setText(R.string.mapstore_map_list_item_installed);
            } else {
                downloadButton.setText(R.string.mapstore_map_list_item_download);
            }
        }
        if( thumbnailView != null )
        {
            // Uses a cached bitmap first, otherwise downloads from the URL, otherwise hides the
            // view. A download still running for the item the row showed before is cancelled, so
            // its image cannot land here, and the old image is cleared while the new one loads.
            if (thumbnailTask != null)
                thumbnailTask.cancel(false);
            thumbnailTask = null;
            if (item.getThumb() != null) {
                thumbnailView.setVisibility(View.VISIBLE);
                thumbnailView.setImageBitmap(item.getThumb());
            }
            else if (item.getThumbUrl() != null) {
                thumbnailView.setVisibility(View.VISIBLE);
                thumbnailView.setImageDrawable(null);
                thumbnailTask = new myMapsThumbnailDownloader(item, thumbnailView, AllabexMaps.getAppContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.getThumbUrl());
            }
            else
                thumbnailView.setVisibility(View.GONE);
        }
        itemView.setSelected(selected);
    }


    /**
     * A class to help fetch the map's thumbnail and save a copy of it in the map item record.
     */
    static class myMapsThumbnailDownloader extends DownloadImageTask
    {
        private MapItem mapItem;
        /**
         * The task result is shown as it comes.
         */
        protected void onPostExecute(Bitmap object)
        {
            displayBitmap(object);
        }

        myMapsThumbnailDownloader( MapItem mapItem, ImageView displayInView, Context context )
        {
            super( mapItem.getThumb(), displayInView, context );
            this.mapItem = mapItem;
        }

        protected final void displayBitmap(Bitmap bitmap)
        {
            super.displayBitmap(bitmap);
            // Stores the downloaded bitmap in the item so later binds reuse it instead of
            // downloading again.
            mapItem.setThumb(this.bitmap);
        }
    }
}
