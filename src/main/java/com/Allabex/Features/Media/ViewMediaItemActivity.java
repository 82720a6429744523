/*
 * Looks up a stored media item by the integer id in the launching intent, titles the action bar
 * with the item's file name stripped of folder and extension, and shows the item's file as an
 * image inside a WebView built from generated HTML. If the item has no file, a "not found" message
 * is shown instead. If no item matches the id, the layout is left as inflated. The action bar's up
 * arrow closes the screen.
 */
package com.Allabex.Features.Media;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.MediaItem;
import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

import org.apache.commons.io.FilenameUtils;

/**
 * Activity class for displaying an attached media item
 */
public class ViewMediaItemActivity extends AllabexMapsActionBarActivity
{
	private MediaItem mediaItem =null;
	
	public ViewMediaItemActivity() 
	{
		super(R.layout.view_media_item_activity);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The intent must carry extras, and getInt gives 0 when MEDIA_ITEM_ID is absent from them.
		mediaItem = DatabaseHelper.getForId(MediaItem.class,  this.getIntent().getExtras().getInt("MEDIA_ITEM_ID"));
		if(mediaItem != null)
		{
			getSupportActionBar().setTitle(FilenameUtils.getBaseName(mediaItem.name));
			
			TextView notFoundText = (TextView)findViewById(R.id.media_not_found_text);

			if(mediaItem.file != null)
			{
				final WebView mediaItemView = (WebView) findViewById(R.id.image);
				if(mediaItemView != null)
				{
                    mediaItemView.getSettings().setAllowFileAccess(true);
                    mediaItemView.getSettings().setBuiltInZoomControls(true);
                    mediaItemView.getSettings().setLoadWithOverviewMode(true);
                    mediaItemView.getSettings().setUseWideViewPort(true);
                    // Together with the wide viewport and overview mode, a scale of 1 makes the
                    // image open zoomed out to fit the width, and the built-in controls let the
                    // user zoom in.
                    mediaItemView.setInitialScale(1);
					
                    // The file value goes into the img src attribute as it is, and zeroing margin
                    // and padding on every element lets the image touch the view's edges.
                    final String integerPrecentHtmlString = "<html><head><style>* { margin:0; padding:0; }</style></head><body><div class=imagealign><img src=\"" + mediaItem.file  + "\" border=\"0\"></div></body></html>";
                    mediaItemView.loadDataWithBaseURL("", integerPrecentHtmlString, "text/html", "utf-8", "");
				}
				// A previous "not found" state is cleared whenever a file is present, even if the
				// WebView is missing from the layout.
				if(notFoundText != null)
                {
                    notFoundText.setVisibility(View.GONE);
                }
 			}
			else if(notFoundText != null)
			{
				notFoundText.setVisibility(View.VISIBLE);
                notFoundText.setText(getString(R.string.media_not_found_message));
            }
		}
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
