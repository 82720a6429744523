/*
 * Binds each row of a checkable tree to one of three kinds of value: a
 * LinkMapsFragment.LinkedCollectionData wrapper, a MapFolder or a Map. bindView indents the row by
 * its tree level and then fills in the title, icon, checkbox and expand arrow. Wrappers and bare
 * folders share bindFolder. Map rows also list the placemark folders the map is linked to and load
 * a thumbnail from disk. onNodeToggled animates the arrow that bindFolder sets at a fixed angle,
 * and onNodeSelectedChanged shows a warning dialog when a checked map or collection has no
 * referencing.
 */
package com.Allabex.Features.Layers.LinkLayer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lib.tree.view.TreeNode;
import tree.binder.CheckableNodeViewBinder;

import com.Allabex.Model.Map;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.MapLayer;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.UI.TintUtilities;

import java.io.File;
import java.util.List;

public class LinkMapsViewBinder extends CheckableNodeViewBinder {

  private CheckBox checkBox;
  private TextView titleText;
  private ImageView expandButton;
  /**
   * Used for resources, strings, drawables and the warning dialog.
   */
  private Context context;
  private RelativeLayout layerItemView;
  private TextView linkageText;
  private TextView featuresText;
  private ImageView iconView;

  /**
   * Looks up each child view once, so every bind reuses these fields instead of searching the row
   * again.
   */
  LinkMapsViewBinder(View view, Context context) {
    super(view);
    checkBox = (CheckBox) view.findViewById(R.id.layer_linked_checkbox);
    titleText = (TextView) view.findViewById(R.id.title);
    expandButton = (ImageView) view.findViewById(R.id.expand_button);
    layerItemView = (RelativeLayout) view.findViewById(R.id.layer_item_view);
    linkageText = (TextView) view.findViewById(R.id.linkage_text);
    featuresText = (TextView) view.findViewById(R.id.features_text);
    iconView = (ImageView) view.findViewById(R.id.icon);
    this.context = context;
  }

  /**
   * Returns the same checkbox id the constructor looks up.
   */
  @Override
  public int getCheckableViewId() {
    return R.id.layer_linked_checkbox;
  }

  @Override
  public int getLayoutId() {
    return R.layout.link_layer_item;
  }

  @Override
  public void bindView(TreeNode treeNode) {
    // A value that matches none of the three branches below only gets its margin set; its other
    // views keep whatever they showed before.
    Object element = treeNode.value;

    // The indent grows linearly with treeNode.level. With a padding of 16 px and treeNode.level of 2, the
    // left margin is 32 px.
    int defaultPadding = context.getResources().getDimensionPixelSize(R.dimen.activity_margin_padding);
    int margin = treeNode.level * defaultPadding;
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layerItemView.getLayoutParams();
    layoutParams.leftMargin = margin;

    // A collection wrapper is shown through its folder field, so it looks the same as a bare
    // MapFolder row.
    if (element instanceof LinkMapsFragment.LinkedCollectionData) {
      LinkMapsFragment.LinkedCollectionData data = (LinkMapsFragment.LinkedCollectionData) element;
      MapFolder folder = data.folder;

      bindFolder(treeNode, folder);
    } else if (element instanceof MapFolder) {
      MapFolder folder = (MapFolder) element;

      bindFolder(treeNode, folder);
    } else if (element instanceof Map) {
      final Map map = (Map) element;

      titleText.setText(map.getTitle());
      // Map rows never expand. INVISIBLE rather than GONE keeps the arrow's space, so the titles
      // still line up with the folder rows.
      expandButton.setVisibility(View.INVISIBLE);
      featuresText.setVisibility(View.GONE);

      // A null result is treated the same as an empty list, and the row then reads as not linked.
      List<PlacemarkFolder> references = MapLayer.getLayersForMap(map);

      StringBuilder referencedFolders = new StringBuilder();
      if (references != null) {
        // The counter starts at 1 so that a comma follows every title except the last. For titles
        // A, B and C: 1<3 adds a comma, 2<3 adds a comma, and 3<3 adds none, which gives "A, B,
        // C".
        int i = 1;
        for (PlacemarkFolder folder : references) {
          referencedFolders.append(folder.title);
          if (i++ < references.size()) {
            referencedFolders.append(", ");
          }
        }
      }

      String linkageTitle = referencedFolders.toString();
      // An empty joined string picks the not-linked message. This happens when there are no
      // references, or when every title is empty.
      String linkageText = !linkageTitle.isEmpty()
          ? String.format(context.getString(R.string.attached_maps_template), linkageTitle)
          : context.getString(R.string.not_linked_to_any_layer);
      this.linkageText.setText(linkageText);
      this.linkageText.setVisibility(View.VISIBLE);
      // Shown explicitly because bindFolder hides these same views for non-collection folders.
      checkBox.setVisibility(View.VISIBLE);

      // The bitmap stays null when the path is null or empty, the file is missing or has zero
      // length, decoding fails, or memory runs out. Every one of these cases ends in the default
      // image below.
      Bitmap bitmap = null;
      File thumbnailFile = map.thumbnailPath != null && !map.thumbnailPath.isEmpty()
          ? new File(map.thumbnailPath)
          : null;
      if (thumbnailFile != null && thumbnailFile.exists() && thumbnailFile.length() > 0) {
        try {
          bitmap = BitmapFactory.decodeFile(thumbnailFile.getPath());
          if (bitmap != null) {
            // The scale type is set only when decoding succeeds. The fallback image keeps whatever
            // scale type the view already had.
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iconView.setImageBitmap(bitmap);
          }
        } catch (OutOfMemoryError e) { //handle out of memory error
          // Catching OutOfMemoryError lets a huge thumbnail fall back to the default image instead
          // of ending the bind with an error.
          Log.e("LinkMapsViewBinder", "bindMapThumbnail: out of memory!");
        }
      }

      // if the bitmap variable wasn't set in the previous block, there was an error decoding the image
      // file -- use the default image
      if (bitmap == null) {
        // This also logs when the map has no thumbnail path at all, with file=null.
        Log.e("LinkMapsViewBinder", String.format("Error decoding thumbnail. Using default image instead. file=%s", thumbnailFile != null ? thumbnailFile.getPath() : null));
        iconView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.no_image));
      }
    }

  }

  /**
   * Hides the feature and linkage texts that map rows use, then picks the checkbox, arrow and icon
   * from the folder's flags.
   */
  private void bindFolder(TreeNode treeNode, MapFolder folder) {
    titleText.setText(folder.getTitle());
    featuresText.setVisibility(View.GONE);
    linkageText.setVisibility(View.GONE);

    // Collections are the only rows with a visible checkbox, and they never show the expand arrow.
    // Other folders show the arrow only when treeNode.getChildren() is non-empty.
    if (folder.isCollection) {
      checkBox.setVisibility(View.VISIBLE);
      expandButton.setVisibility(View.INVISIBLE);

      // The bundle check runs in both branches, so the bundle icon wins whether or not the folder
      // is a collection.
      if (folder.isBundle()) {
        iconView.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.bundle_large, context));
      } else {
        iconView.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.collection_large, context));
      }
    } else {
      checkBox.setVisibility(View.INVISIBLE);

      if (treeNode.getChildren().size() > 0) {
        expandButton.setVisibility(View.VISIBLE);
        // The angles 90 and 0 match the end angles of the onNodeToggled animation, so a node that
        // is rebound while expanded already shows the arrow turned.
        expandButton.setRotation(treeNode.expanded ? 90 : 0);
      } else {
        expandButton.setVisibility(View.INVISIBLE);
      }

      if (folder.isBundle()) {
        iconView.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.bundle_large, context));
      } else {
        iconView.setImageDrawable(TintUtilities.getDrawableInPrimaryColor(R.drawable.folder_large, context));
      }
    }
  }

  /**
   * Animates over 300 ms to the same angles bindFolder sets. The rotation also runs when the arrow
   * is invisible.
   */
  @Override
  public void onNodeToggled(TreeNode treeNode, boolean expanded) {
    if (expanded) {
      expandButton.animate().rotation(90).setDuration(300).start();
    } else {
      expandButton.animate().rotation(0).setDuration(300).start();
    }
  }

  @Override
  public void onNodeSelectedChanged(TreeNode treeNode, boolean selected) {
    super.onNodeSelectedChanged(treeNode, selected);

    // Starting at true means no warning on unchecking, for value types not listed below, or for
    // maps that are not ready to view.
    boolean isReferenced = true;

    if (selected) {
      Object value = treeNode.value;

      if (value instanceof Map) {
        Map map = (Map) value;

        if (map.getState() == Map.EMapState.eMapStateReadyToView) {
          isReferenced = map.hasReferencing();
        }
      } else if (value instanceof LinkMapsFragment.LinkedCollectionData) {
        LinkMapsFragment.LinkedCollectionData data = (LinkMapsFragment.LinkedCollectionData) value;

        // A wrapper whose defaultMap is null counts as unreferenced and triggers the warning.
        isReferenced = data.defaultMap != null && data.defaultMap.hasReferencing();
      }

      if (!isReferenced) {
        // The OK button has a null listener, so it only closes the dialog; the selection itself is
        // left as it is.
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setPositiveButton(R.string.ok, null)
            .create();
        dialog.setIcon(R.drawable.warningyellow);
        dialog.setTitle(context.getString(R.string.warning));
        dialog.setMessage(context.getString(R.string.link_to_unreferenced_map_message));
        dialog.show();
      }
    }
  }
}
