package com.Allabex.Features.Layers.LinkLayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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
import lib.tree.view.TreeViewAdapter;

import com.Allabex.AllabexMaps;
import com.Allabex.Model.FolderChild;
import com.Allabex.Model.Geofence;
import com.Allabex.Model.Map;
import com.Allabex.Model.MapCollections;
import com.Allabex.Model.MapFolder;
import com.Allabex.Model.MapLayer;
import com.Allabex.Model.PlacemarkFolder;
import com.Allabex.R;
import com.Allabex.UI.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class LinkLayersFragment extends Fragment {

    private TreeNode nodeTree;

    private static final Integer ROOT_LEVEL = 0;

    /**
     * Set only when the map's collection has a default map. The accept handler then links to it
     * instead of maps.get(0).
     */
    private Map defaultMap;
    /**
     * Starts empty. It stays empty when there is no MAP_ID extra or no matching map, and
     * onViewCreated then finishes the activity.
     */
    private List<Map> maps = new ArrayList<>();

    class LinkLayersData {
        PlacemarkFolder folder;
        boolean linked = false;

        LinkLayersData(PlacemarkFolder folder) {
            this.folder = folder;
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
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if ((extras != null) && extras.containsKey("MAP_ID")) {
                // The extra must hold a UUID, or this cast throws.
                UUID mapId = (UUID) extras.get("MAP_ID");
                Map currentMap = Map.getMapById(mapId);
                if (currentMap != null) {

                    // Starting at true means no warning is shown for a collection that has no
                    // default map.
                    boolean isReferenced = true;

                    List<Map> collectionMaps = MapCollections.mapsInCollection(currentMap);

                    // If the map is part of a collection then link against the collection's maps,
                    // otherwise only against the map itself.
                    if (collectionMaps != null) {

                        maps = collectionMaps;

                        // Determine the recommended map to link to.
                        MapFolder collection = MapCollections.collectionFolder(currentMap);
                        // This local shadows the field, which is assigned only when the value is
                        // non-null.
                        Map defaultMap = MapCollections.getCollectionDefaultMap(collection);
                        if (defaultMap != null) {
                            this.defaultMap = defaultMap;
                            isReferenced = defaultMap.hasReferencing();
                        }

                    } else {
                        maps.add(currentMap);
                        isReferenced = currentMap.hasReferencing();
                    }

                    // Display a warning if the map is not georeferenced.
                    if (!isReferenced) {
                        // Display a warning to the user that links on unreferenced maps
                        // will not be displayed.
                        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                                .setPositiveButton(R.string.ok, null).create();
                        dialog.setIcon(R.drawable.warningyellow);
                        dialog.setTitle(getActivity().getString(R.string.warning));
                        dialog.setMessage(getActivity().getString(R.string.link_to_unreferenced_map_message));

                        dialog.show();
                    }
                }
            }
        }

        // Get the container for the tree view.
        FrameLayout frameLayout = view.findViewById(R.id.container);

        // Create the root node.
        nodeTree = TreeNode.root();

        // Get all the root layers.
        List<PlacemarkFolder> layerZeros = PlacemarkFolder.getAllRootLayers();

        // Add all root layers and their children to the tree view.
        addLayerNodes(ROOT_LEVEL, layerZeros, nodeTree, false);

        // Create the view factory
        LinkLayerViewFactory factory = new LinkLayerViewFactory(getContext());

        // Construct the tree view.
        TreeView treeViewBuilder = new TreeView(nodeTree, getActivity(), factory);

        // Give the factory the tree view's adapter.
        RecyclerView recyclerView = (RecyclerView) treeViewBuilder.getView();
        // The factory reads this adapter when it creates each binder, so binders can pass
        // selection to their ancestors.
        factory.setAdapter((TreeViewAdapter) recyclerView.getAdapter());

        // Get the tree view.
        View treeView = treeViewBuilder.getView();

        // Set up the divider
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        // Add the tree view.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        treeView.setLayoutParams(params);
        frameLayout.addView(treeView);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Finishing here keeps the accept handler from calling maps.get(0) on an empty list.
        if(maps.size() == 0) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                getActivity().finish();
            }
        }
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

            // Only the root-level layer nodes are compared. Deeper nodes took their initial state
            // from these roots in addLayerNodes.
            List<TreeNode> children = nodeTree.getChildren();

            Map map;
            if (defaultMap != null) {
                map = defaultMap;
            } else {
                map = maps.get(0);
            }

            for(TreeNode node : children) {

                LinkLayersData data = (LinkLayersData)node.value;

                // If the layer's previous state was linked then deselect it.
                if (!node.selected && data.linked) {
                    // Remove all linking on the node.
                    for (Map linkedMap : maps) {
                        // Unlinking clears the layer from every map in maps, but linking below
                        // adds it only to the chosen map.
                        MapLayer.unlinkLayerFromMap(linkedMap.mapId, data.folder.folderId);
                    }
                    // Update the layer linkage of the geofences.
                    Geofence.Companion.updateLayerLinkage(map, Collections.singletonList(data.folder.folderId));
                }

                // If the layer's previous state was unlinked and it is now selected then link it.
                if (node.selected && !data.linked) {
                    MapLayer.linkLayerToMap(map.mapId, data.folder.folderId);
                    // Update the layer linkage of the geofences.
                    Geofence.Companion.updateLayerLinkage(map, Collections.singletonList(data.folder.folderId));
                }
            }

            // Broadcast the linking changes.
            Intent intent = new Intent("com.Allabex.Model.Placemark.MULTIPLE_FEATURES_UPDATED");
            // Sent once, after all links have been changed, so listeners reload a single time.
            LocalBroadcastManager.getInstance(AllabexMaps.getCurrentInstance()).sendBroadcast(intent);

            // Dismiss this activity.
            Activity activity = getActivity();
            if (activity != null) {
                getActivity().finish();
            }

            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Since this collection of nodes correlates directly to the layers the user has created, this
     * function can be called recursively to create sub-nodes.
     *
     * @param layerLevel Used to monitor the hierarchy.
     * @param layerFolders The initial folder list.
     * @param parentNode The parent node.
     * @param parentLinkState The linked state of the parent node.
     */
    private void addLayerNodes(int layerLevel, List<?> layerFolders, TreeNode parentNode, boolean parentLinkState) {

        // Accepts both PlacemarkFolder and FolderChild. Children that are not placemark folders
        // are skipped without adding a node.
        for (Object o : layerFolders) {

            PlacemarkFolder folder = null;

            if (o instanceof PlacemarkFolder) {
                folder = (PlacemarkFolder) o;
            } else if (o instanceof FolderChild) {
                FolderChild curFolderItemChild = (FolderChild) o;
                if (curFolderItemChild.getFolderItem() instanceof PlacemarkFolder) {
                    folder = (PlacemarkFolder)curFolderItemChild.getFolderItem();
                }
            }

            LinkLayersData data = new LinkLayersData(folder);

            // Add the node.
            if (folder != null) {

                TreeNode node = new TreeNode(folder);

                boolean linkState = false;

                // If we are at the first layer level then determine the linked maps.
                if (layerLevel == ROOT_LEVEL) {
                    // Only root layers read their links from storage. A root counts as linked if
                    // any of its maps is in this.maps, which relies on Map.equals.
                    List<Map> maps = MapLayer.getMapsForLayer(folder);
                    for(Map map : maps) {
                        if (this.maps.contains(map)) {
                            linkState = true;
                        }
                    }
                } else {
                    // Otherwise copy the parent's linked state
                    linkState = parentLinkState;
                }
                data.linked = linkState;

                node.value = data;

                // Set the linked state.
                node.selected = linkState;

                // Set the tree depth.
                node.level = layerLevel;

                // Add the node to the view.
                parentNode.addChild(node);

                // Now process the child nodes if there are any.
                List<FolderChild> children = FolderChild.getChildrenForFolderOfType(folder.getFolderItemID(), folder.getFolderItemType());
                if (children != null && children.size() > 0) {
                    // Recursion depth follows folder nesting, and each child inherits this node's
                    // linkState.
                    addLayerNodes(layerLevel + 1, children, node, linkState);
                }
            }
        }
    }
}
