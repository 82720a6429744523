/*
 * Binds a Folder to a list row and reports taps on the row's inner update buttons to the click
 * callback. bindFolderItem runs in one of two modes. A parent row offers navigation up to the
 * enclosing folder. A normal row shows the name, the child count, a map-status description, an
 * icon and update indicators. The update and no-update buttons forward the fixed codes 3 and 4
 * through notifyInnerButtonClicked, along with the row's adapter position at tap time. The
 * listener is also kept as clickCallback so that the lambdas set in the constructor can reach it.
 */
package com.Allabex.Folders;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kotlin.Unit;

import com.Allabex.Folders.FolderItem.EFolderItemType;
import com.Allabex.Licensing.ActiveMap;
import com.Allabex.Location.Georeferencing;
import com.Allabex.Location.MapGeometry;
import com.Allabex.Model.DatabaseHelper;
import com.Allabex.Model.Folder;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.Model.ProductUpdates;
import com.Allabex.R;
import com.Allabex.UI.ClickableViewHolder;
import com.Allabex.UI.MapListClickableViewHolder;
import com.Allabex.UI.TintUtilities;
import com.Allabex.Utilities.ProductUpdatesUtils;

import java.util.List;

public class FolderItemViewHolder extends ClickableViewHolder
{
	private final TextView nameView;
	private final TextView descriptionView;
	private final TextView contentsCountView;
	private final ImageView thumbnailView;
	private final View rootView;
	private Button updateButton;
	private Button noUpdateButton;
	private final TextView updatesLabel;
	private final RelativeLayout updatePanel;
	private final MapListClickableViewHolder.MapListViewClickedCallback clickCallback;
	
	public FolderItemViewHolder(View itemView, MapListClickableViewHolder.MapListViewClickedCallback listener)
	{
		super(itemView, listener);
		nameView = (TextView)itemView.findViewById(R.id.item_name);
		descriptionView = (TextView)itemView.findViewById(R.id.item_description);
		contentsCountView = (TextView)itemView.findViewById(R.id.contents_count);
		thumbnailView = (ImageView)itemView.findViewById(R.id.item_thumbnail);
		updatePanel = itemView.findViewById(R.id.updateMapPanel);
		rootView = itemView;
		updateButton = itemView.findViewById(R.id.updateMapButton);
		noUpdateButton = itemView.findViewById(R.id.noUpdateMapButton);
		// The no-update button gets underlined text by adding the underline flag to its existing
		// paint flags.
		noUpdateButton.setPaintFlags(noUpdateButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		updatesLabel = (TextView) itemView.findViewById(R.id.contain_map_updates);
		clickCallback = listener;
		if (updateButton != null) {
			// Both handlers pass the row view, not the button, so the callback receives the whole
			// row together with the button code.
			updateButton.setOnClickListener(v -> onUpdateClicked(itemView, v));
		}
		if (noUpdateButton != null) {
			noUpdateButton.setOnClickListener(v -> onNoUpdateClicked(itemView, v));
		}
	}
	
	// 3 and 4 are the inner button codes reported to the click callback
	private void onUpdateClicked(View parentView, View b) {
		notifyInnerButtonClicked(parentView, 3);
	}
	
	private void onNoUpdateClicked(View parentView, View b) {
		notifyInnerButtonClicked(parentView, 4);
	}
	
	public void bindFolderItem(Folder item, Context context, boolean isParent, boolean selected, Location location)
	{
		// Only normal rows accept long clicks.
		this.rootView.setLongClickable(!isParent);
		if (isParent)
		{
			// The parent branch returns early, so these are the only update views it touches.
			// Hiding them keeps them out of the up-navigation row.
			this.updatesLabel.setVisibility(View.GONE);
			this.updatePanel.setVisibility(View.GONE);
			// The FolderChild record for this folder's ID supplies the parent folder ID and the
			// kind of folder. The kind picks the table the parent is loaded from.
			FolderChild folderChild = DatabaseHelper.getForId(FolderChild.class, item.getFolderItemID());
			if (folderChild == null)
			{
				Log.e("FolderItemViewHolder", "error binding Parent folder to view");
				return;
			}
			
			String rootFolderTitle = "";
			// If the record's type is neither folder kind, parentFolder stays the item itself and
			// rootFolderTitle stays empty, so the row shows the item's own title.
			Folder parentFolder = item;
			if (folderChild.type == EFolderItemType.eFolderItemPlacemarkFolder)
			{
				parentFolder = DatabaseHelper.getForId(PlacemarkFolder.class, folderChild.parentFolderId);
				rootFolderTitle = context.getString(R.string.placemarks_list_title);
			}	
			else if (folderChild.type == EFolderItemType.eFolderItemMapFolder)
			{
				parentFolder = DatabaseHelper.getForId(MapFolder.class, folderChild.parentFolderId);
				rootFolderTitle = context.getString(R.string.map_list_title);
			}
			
			if (parentFolder != null && this.nameView != null)
			{
				String title = parentFolder.title;
				// A root parent is shown with the list's title instead of its stored title. For
				// example, a placemark folder whose parent is the root reads as the formatted
				// prefix with the placemarks list title.
				if (parentFolder.isRoot && !rootFolderTitle.isEmpty())
				{
					title = rootFolderTitle;
				}
				String parentFolderName = String.format(context.getString(R.string.navigate_to_parent_folder_prefix), title);
				this.nameView.setText(parentFolderName);
			}
			
			if (this.contentsCountView != null)
			{
				this.contentsCountView.setVisibility(View.GONE);
			}
			
			if (this.thumbnailView != null)
			{
				this.thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				Drawable d = TintUtilities.getDrawableInPrimaryColor(R.drawable.up_arrow_large, context);
				this.thumbnailView.setImageDrawable(d);
			}
			
			if (this.descriptionView != null)
			{
				this.descriptionView.setVisibility(View.GONE);
			}
			return;
		}
		else
		{
			if (this.nameView != null)
				this.nameView.setText(item.getName());

			List<FolderChild> contents = item.getChildren();
			if (this.contentsCountView != null && contents != null)
			{
				this.contentsCountView.setVisibility(View.VISIBLE);
				String itemsText = context.getResources().getQuantityString(R.plurals._d_items_plural, contents.size(), contents.size());
				this.contentsCountView.setText(itemsText);
			}
			
			// describe the location, activation and georeferencing state of the maps in a map folder
			if (this.descriptionView != null && contents != null && item.getFolderItemType() == EFolderItemType.eFolderItemMapFolder)
			{
				int numUnreferencedMaps = 0;
				int numOnPresentLocationMaps = 0;
				int numInactiveMaps = 0;
				// allMapsReady turns false as soon as one map is not ready to view, and then no
				// description is shown at all.
				boolean allMapsReady = true;
				MapGeometry mapGeom = MapGeometry.getInstance();
				for (FolderChild folderChild : contents)
				{
					if (folderChild.type == EFolderItemType.eFolderItemMap)
					{
						Map map = (Map)folderChild.getFolderItem();
							
						if (map != null)
						{
							if (map.getState() != Map.EMapState.eMapStateReadyToView)
								allMapsReady = false;
							
							Georeferencing mapRef = null;
							// Without a MapGeometry instance, every map counts as unreferenced.
							if (mapGeom != null)
								mapRef = mapGeom.getGeoreferencingForMap(map);
							if (mapRef == null)
							{
								++numUnreferencedMaps;
							}
							else
							{
								Double distanceToPresentLocation = map.distanceToCurrentLocation(location);
								// Only a distance of exactly 0 counts the map as containing the
								// present location. A null distance is not counted.
								if (distanceToPresentLocation != null && distanceToPresentLocation == 0)
								{
									++numOnPresentLocationMaps;
								}
								
								// Activation is checked only for georeferenced maps, so
								// unreferenced maps never add to numInactiveMaps.
								if (!ActiveMap.isActive(map))
								{
									++numInactiveMaps;
								}
							}
						}
					}
				}
				
				// The text is chosen by priority: maps on the present location first, then
				// inactive maps, then unreferenced ones. For example, ready maps with one on the
				// present location and one unreferenced, but none inactive, give
				// folder_description_on_map_unreferenced. Ready maps that meet none of the three
				// conditions leave the text empty, and the view is hidden.
				String descriptionText = "";
				if (allMapsReady)
				{
					if (numOnPresentLocationMaps > 0)
					{
						if (numUnreferencedMaps > 0 && numInactiveMaps > 0)
							descriptionText = context.getString(R.string.folder_description_on_map_inactive_and_unreferenced);
						else if (numUnreferencedMaps > 0)
							descriptionText = context.getString(R.string.folder_description_on_map_unreferenced);
						else if (numInactiveMaps > 0)
							descriptionText = context.getString(R.string.folder_description_on_map_inactive);
						else
							descriptionText = context.getString(R.string.folder_description_on_map);
					}
					else if (numInactiveMaps > 0)
					{
						if (numUnreferencedMaps > 0)
							descriptionText = context.getString(R.string.folder_description_inactive_unreferenced);
						else
							descriptionText = context.getString(R.string.folder_description_inactive);
					}
					else if (numUnreferencedMaps > 0)
					{
						descriptionText = context.getString(R.string.folder_description_unreferenced);
					}
				}
				
				if (descriptionText.isEmpty())
				{
					this.descriptionView.setVisibility(View.GONE);
				}
				else
				{
					this.descriptionView.setVisibility(View.VISIBLE);
					this.descriptionView.setText(descriptionText);
				}
			}
			
			// if the item is a MapFolder, pick the image for a bundle, a collection or a plain folder
			if (this.thumbnailView != null)
			{
				this.thumbnailView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Only MapFolder items get an icon here. The bundle check comes first, so a folder
				// that is both a bundle and a collection shows the bundle icon. Other folder kinds
				// leave the thumbnail as it was.
				if (item instanceof MapFolder)
				{
					MapFolder mf = (MapFolder)item;
					if (mf.isBundle())
					{
						Drawable d = TintUtilities.getDrawableInPrimaryColor(R.drawable.bundle_large, context);
						this.thumbnailView.setImageDrawable(d);
					}
					else if (mf.isCollection)
					{
						Drawable d = TintUtilities.getDrawableInPrimaryColor(R.drawable.collection_large, context);
						this.thumbnailView.setImageDrawable(d);
					}
					else
					{
						Drawable d = TintUtilities.getDrawableInPrimaryColor(R.drawable.folder_large, context);
						this.thumbnailView.setImageDrawable(d);
					}
				}
			}
			
			itemView.setSelected(selected);
		}
		
		if (updatesLabel != null && updatePanel != null && updateButton != null && noUpdateButton != null) {
			
			// Both indicators are hidden first, so only the checks below can reveal them for this
			// folder.
			this.updatesLabel.setVisibility(View.GONE);
			this.updatePanel.setVisibility(View.GONE);
			// A null result here leaves both indicators hidden.
			MapFolder mapFolder = DatabaseHelper.getForId(MapFolder.class, item.getFolderItemID());

			if (mapFolder != null) {
				if (mapFolder.isBundle()) {
					ProductUpdates updates = ProductUpdates.Companion.getBundleUpdates(mapFolder);
					// The bundle's update panel appears only when an update record exists, the
					// user should be notified, the current version is not the latest available and
					// the record is not archived.
					if (updates != null && updates.getNotifyUser() && !updates.getCurrentIsLatestAvailable() && !updates.isArchived()) {
						this.updatePanel.setVisibility(View.VISIBLE);
						this.updateButton.setText(R.string.update_available);
						this.noUpdateButton.setVisibility(View.VISIBLE);
					}
				} else  {
					// For other map folders, showMapUpdates reveals the label when
					// ProductUpdatesUtils finds maps that can be updated.
					ProductUpdatesUtils.Companion.whenContainUpdatableMaps(mapFolder, () -> showMapUpdates());
				}
			}
		}
	}

	/**
	 * Returns Unit.INSTANCE because the Kotlin function type taken by whenContainUpdatableMaps
	 * expects a Unit result.
	 */
	private Unit showMapUpdates() {
		this.updatesLabel.setVisibility(View.VISIBLE);
		
		return Unit.INSTANCE;
	}

	/**
	 * With no callback, the tap is ignored.
	 */
	private void notifyInnerButtonClicked(View view, int button) {
		if (clickCallback != null) {
			clickCallback.onItemInnerButtonClicked(getAdapterPosition(), view, button);
		}
	}

}
