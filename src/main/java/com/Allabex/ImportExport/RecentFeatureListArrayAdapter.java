package com.Allabex.ImportExport;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.RecentlyUsed;
import com.Allabex.R;
import com.Allabex.UI.TintUtilities;
import com.Allabex.Utilities.FileUtils;

import java.util.List;

/**
 * Rows show the file name as title, the decoded source or host as subtitle, and an icon chosen by
 * URI scheme.
 */
public class RecentFeatureListArrayAdapter extends ArrayAdapter<RecentlyUsed>
{
	private Context context;
	private int layoutResId;
	private List<RecentlyUsed> items;	

	RecentFeatureListArrayAdapter(Context context, List<RecentlyUsed> recentMaps)
	{
		super(context, R.layout.recent_placemark_view, recentMaps);
		this.context = context;
		this.layoutResId = R.layout.recent_placemark_view; 
		this.items = recentMaps;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		// Inflates only when no recycled row is supplied.
		if (view == null) {  
			LayoutInflater vi = (LayoutInflater) 
					context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if(vi != null) {
		       view = vi.inflate(layoutResId, null);
			}
		}
		
		RecentlyUsed recentlyUsed = items.get(position);
		
		TextView titleView = (TextView)view.findViewById(R.id.file_name);
		TextView subTitleView = (TextView)view.findViewById(R.id.file_info);
		//The decoding is required so that the title can be parsed correctly
		String titleText = Uri.decode(recentlyUsed.Source);
		if(titleView != null)
		{
			titleView.setText(FileUtils.GetFileNameFromPath(titleText));
		}
		if(subTitleView != null)
		{
			subTitleView.setText(titleText);
		}		
		
		ImageView icon = (ImageView) view.findViewById(R.id.file_icon);
		if (icon != null)
		{
			// Set icon and text info based on media type 
			// (dropbox, mbtiles, etc.)
			Uri uri = Uri.parse(recentlyUsed.Source);
			String scheme = uri.getScheme();
			// uri parsing doesn't support urls without leading
			// indicator of protocol ex: host.example/xyz.pdf
			// fix it here if needed
			if (scheme == null)
			{
				scheme = "http";
				recentlyUsed.Source = "http://" + uri.toString();
				uri = Uri.parse(recentlyUsed.Source);
			}

			// The tint is set before the icon so it applies to every branch below.
			icon.setColorFilter(TintUtilities.getIconColorFilterById(R.color.AllabexMapsPrimary, context));
			if (scheme.equalsIgnoreCase("dropbox"))
			{
				icon.setImageResource(R.drawable.dropbox);
			}
			else if (scheme.equalsIgnoreCase("http")
				|| scheme.equalsIgnoreCase("https")
				|| scheme.equalsIgnoreCase("ftp")
				|| scheme.equalsIgnoreCase(AllabexMaps.getAppContext().getString(R.string.pdf_map_scheme))
					|| scheme.equalsIgnoreCase(AllabexMaps.getAppContext().getString(R.string.allabex_map_scheme)))
			{
				icon.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.web_site_large, getContext()));
				if (subTitleView != null)
				{
					subTitleView.setText(uri.getHost());
				}
			}
			else if (scheme.equalsIgnoreCase("file"))
			{
				if (subTitleView != null)
				{
					String url = recentlyUsed.Source;
					// A cached file such as ".../cache/a.jpg" keeps "/a.jpg" from the last "/" and
					// is shown after the app_cache_folder_name string.
					if (url.contains(context.getCacheDir().toString()))
					{
						// if url is in app cache folder make it pretty.
						// after path/to/cache/file_name.jpg transform url to 
						// app cache folder: /file_name.jpg
						final String delimiter = "/";
						int index = url.lastIndexOf(delimiter);
						if (index >= 0)
						{
							String fileName = url.substring(index);
							String cacheFolderName = context.getString(R.string.app_cache_folder_name);
							url = cacheFolderName + fileName;
						}
					}
					
					subTitleView.setText(url);
				}
				icon.setImageResource(R.drawable.file_large);
			}
			else
			{
				// The scheme could also be content ex: in an attachment from gmail
				icon.setImageResource(R.drawable.file_large);
			}
		}		
		return view;
	}
}
