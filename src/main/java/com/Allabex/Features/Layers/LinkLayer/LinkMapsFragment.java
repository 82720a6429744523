package com.Allabex.Features.Layers.LinkLayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import lib.tree.view.TreeNode;
import lib.tree.view.TreeView;

import com.Allabex.Folders.FolderItem;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.MapCollections;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.MapLayer;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.UI.DividerItemDecoration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LinkMapsFragment extends Fragment {

    private PlacemarkFolder layer = null;
    public static final String SELECTED_MAPS_EXTRA = "SELECTED_MAPS_EXTRA";

    /**
     * Set only when there is no LAYER_ID extra. When it is set, it takes priority over the layer's
     * stored links in isMapSelected.
     */
    private SelectedMapsParcelable selectedMaps = null;

    private static final Integer ROOT_LEVEL = 0;

    private TreeNode nodeTree;

    class LinkedCollectionData {

        // Hashmap of all maps in the folder and whether or not they are selected
        HashMap<UUID, Boolean> mapSelection = new HashMap<>();
        /**
         * True if any map in the collection was selected when the tree was built. Accept compares
         * the node against this initial state.
         */
        boolean hasSelected = false;
        MapFolder folder;
        com.Allabex.Model.Map defaultMap;

        LinkedCollectionData(MapFolder folder) {
            this.folder = folder;
            defaultMap = MapCollections.getCollectionDefaultMap(this.folder);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the view.
        View view = inflater.inflate(R.layout.manage_layers_fragment, container, false);

        // Specify that this fragment will be displaying a menu.
        setHasOptionsMenu(true);

        // Get the extras from the calling activity.
        Intent intent = getActivity().getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {

            // If both extras are present, only the layer is used and SELECTED_MAPS_EXTRA is
            // ignored.
            if (extras.containsKey(LinkLayersActivity.LAYER_ID)) {
                // The the layer that's going to be linked.
                this.layer = PlacemarkFolder.getLayerById((UUID) extras.get(LinkLayersActivity.LAYER_ID));
            } else if (extras.containsKey(SELECTED_MAPS_EXTRA)) {
                // Get the currently selected maps.
                this.selectedMaps = extras.getParcelable(SELECTED_MAPS_EXTRA);
            }
        }

        // Set the initial result code in case the user hits the back button.
        getActivity().setResult(Activity.RESULT_CANCELED);

        // Get the container for the tree view.
        FrameLayout frameLayout = view.findViewById(R.id.container);

        // Create the root node.
        nodeTree = TreeNode.root();

        // Get the map collections.
        MapFolder mapRoot = MapFolder.getMapListRootFolder();
        List<FolderChild> curFolderItemChildren = FolderChild.getChildItemsForFolder(mapRoot.getFolderItemID());

        // Add all maps and folders to the tree view.
        addMapNodes(ROOT_LEVEL, curFolderItemChildren, nodeTree);

        // Construct the tree view.
        TreeView treeViewBuilder = new TreeView(nodeTree, getActivity(), new LinkMapsViewFactory(getContext()));
        // Maps inside a collection have no rows of their own. Their state lives in
        // LinkedCollectionData.mapSelection.
        RecyclerView treeView = (RecyclerView) treeViewBuilder.getView();

        // Set up the divider
        treeView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        // Add the tree view.
        treeView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frameLayout.addView(treeView);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.link_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int i = item.getItemId();
        if(i == android.R.id.home) {
            // If the home button was pressed then return without updating the selection.
            getActivity().finish();
            return true;
        } else if(i == R.id.accept_button) {

            Activity activity = getActivity();
            SelectedMapsParcelable selectedMapsParcelable = new SelectedMapsParcelable();

            List<TreeNode> children = nodeTree.getChildren();

            // Without an activity no result is set, and the caller keeps RESULT_CANCELED.
            if(activity != null) {
                addSelectedMaps(children, selectedMapsParcelable);

                // Return the selected maps to the caller.
                Intent returnIntent = new Intent();
                returnIntent.putExtra(SELECTED_MAPS_EXTRA, selectedMapsParcelable);
                activity.setResult(Activity.RESULT_OK, returnIntent);
            }

            getActivity().finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Walks the tree recursively. Maps add one (id, child.selected) pair each, collections add one pair
     * per member map, and plain folders add nothing themselves.
     */
    private void addSelectedMaps(List<TreeNode> children, SelectedMapsParcelable selectedMapsParcelable) {
        for(TreeNode child : children) {
            Object nodeValue = child.value;

            if (nodeValue != null) {

                // Add the map to the parcelable
                UUID mapId = null;

                // If it's a collection then process the collection maps.
                if (nodeValue instanceof LinkedCollectionData) {

                    LinkedCollectionData data = (LinkedCollectionData)nodeValue;
                    // HashMap iteration order is unspecified, so the order of a collection's pairs
                    // can vary.
                    Iterator iterator = data.mapSelection.entrySet().iterator();

                    // Retrieve the default map in the collection.
                    com.Allabex.Model.Map defaultMap = MapCollections.getCollectionDefaultMap(data.folder);

                    // Add all the maps in the collection.
                    while(iterator.hasNext()) {

                        Map.Entry pair = (Map.Entry) iterator.next();
                        boolean mapSelected = (Boolean)pair.getValue();

                        // If the user unchecked the collection check or a single map then unselect the child maps.
                        if (!child.selected && data.hasSelected) {
                            mapSelected = false;

                        // If the user checked the collection check when no maps within the collection were selected
                        // then only select the default map of the collection.
                        } else if (child.selected && !data.hasSelected) {
                            UUID mapId2 = (UUID)pair.getKey();
                            // For example, take a collection of A, B and C with default B and
                            // nothing selected. Checking it gives (A,false), (B,true) and
                            // (C,false).
                            if (defaultMap != null && mapId2.equals(defaultMap.mapId)) {
                                mapSelected = true;
                            }
                        }

                        Pair<UUID, Boolean> tuple = new Pair<>((UUID)pair.getKey(), mapSelected);
                        selectedMapsParcelable.mSelectedMaps.add(tuple);
                    }
                    // Collections are handled completely above, so the map and folder checks below
                    // are skipped.
                    continue;
                }

                // If it's a map then get the ID
                if (nodeValue instanceof com.Allabex.Model.Map) {
                    mapId = ((com.Allabex.Model.Map)nodeValue).mapId;
                // If it's a folder then process its child nodes.
                } else if (nodeValue instanceof MapFolder) {
                    addSelectedMaps(child.getChildren(), selectedMapsParcelable);
                }

                // Now add the map's selection to the parcelable
                if (mapId != null) {
                    Pair<UUID, Boolean> tuple = new Pair<>(mapId, child.selected);
                    selectedMapsParcelable.mSelectedMaps.add(tuple);
                }
            }
        }
    }

    /**
     * Add all maps and map collections to the view.
     * @param layerLevel The depth of the node within the tree.
     * @param folderItemChildren The children of the node.
     * @param parentNode The parent node for this tree view.
     */
    private void addMapNodes(int layerLevel, List<FolderChild> folderItemChildren, TreeNode parentNode) {

        for (FolderChild curFolderChild : folderItemChildren) {

            // Get the folder item.
            FolderItem folderItem = curFolderChild.getFolderItem();

            // Add the node.
            TreeNode node = new TreeNode(curFolderChild);

            if (folderItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMap) {

                node.value = folderItem;

                boolean mapIsSelected = isMapSelected((com.Allabex.Model.Map)folderItem);

                node.selected = mapIsSelected;
                node.level = layerLevel;
                parentNode.addChild(node);

            } else if (folderItem.getFolderItemType() == FolderItem.EFolderItemType.eFolderItemMapFolder) {

                MapFolder folder = (MapFolder)folderItem;

                boolean hasSelected = false;

                // If we have a collection then track the selection of the collection maps.
                if (folder.isCollection) {

                    LinkedCollectionData data = new LinkedCollectionData(folder);

                    // Get the default map of the collection to determine the maps within the collection.
                    com.Allabex.Model.Map defaultMap = MapCollections.getCollectionDefaultMap(folder);
                    if (defaultMap != null) {

                        // Members come from the default map's collection. A collection without a
                        // default map ends up with an empty mapSelection and adds no pairs on
                        // accept.
                        List<com.Allabex.Model.Map> maps = MapCollections.mapsInCollection(defaultMap);
                        if (maps != null) {

                            for (com.Allabex.Model.Map map : maps) {

                                boolean mapIsSelected = isMapSelected(map);

                                // Update the hashmap and has selected.
                                data.mapSelection.put(map.mapId, mapIsSelected);
                                if (mapIsSelected) {
                                    hasSelected = true;
                                }
                            }
                        }
                    }
                    data.hasSelected = hasSelected;

                    node.value = data;

                // Otherwise it's a plain folder.
                } else {
                    node.value = folder;
                }

                // Update the node's selection and depth.
                node.selected = hasSelected;
                node.level = layerLevel;

                // Add the node to the view.
                parentNode.addChild(node);

                // If it's not a collection then show its children.
                if (!folder.isCollection) {
                    // Now process the child nodes if there are any.
                    List<FolderChild> children = FolderChild.getChildItemsForFolder(folder.folderId);
                    if (children != null && children.size() > 0) {
                        addMapNodes(layerLevel + 1, children, node);
                    }
                }
            }
        }
    }

    private boolean isMapSelected(com.Allabex.Model.Map map) {

        // If a map list was passed in then only select maps that are in the list.
        if (selectedMaps != null) {
            // The first entry matching this map decides. Maps not in the passed list count as
            // unselected.
            for (Pair<UUID, Boolean> tuple : selectedMaps.mSelectedMaps) {
                if (tuple.first.equals(map.mapId)) {
                    return(tuple.second);
                }
            }

        // Otherwise set linked maps to selected.
        } else if (layer != null){

            // Uses the layer's sub-layer links, so a map counts as selected only if this layer is
            // already linked to it.
            List<com.Allabex.Model.Map> maps = MapLayer.getMapsForSubLayer(layer.folderId);
            for (com.Allabex.Model.Map curMap : maps) {
                if (curMap.mapId.equals(map.mapId)) {
                    return true;
                }
            }
        }

        return false;
    }
}
