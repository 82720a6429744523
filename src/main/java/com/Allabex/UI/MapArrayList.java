/*
 * A list of maps that can be filled from a single map's collection, from a given list, or from map
 * id strings in a Bundle, and that exports its ids as UUIDs or as strings.
 */
package com.Allabex.UI;

import android.os.Bundle;

import com.Allabex.Model.Map;
import com.Allabex.Model.MapCollections;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MapArrayList extends ArrayList<Map> {
    /**
     * Bundle key read by addMapsFromBundle; getStringListOfMapIds produces values in the matching
     * string form.
     */
    public static final String MAP_IDS = "MAP_IDS";

    public MapArrayList() {
    }

    public MapArrayList(Map map) {
        this.initializeFromMap(map);
    }

    public void initializeFromList(List<Map> mapList) {
        this.clear();
        this.addAll(mapList);
    }

    public void initializeFromMap(Map map) {
        this.clear();
        // A map that belongs to a collection brings in all of that collection's maps; otherwise
        // only the map itself is added.
        List<Map> mapsInCollection = MapCollections.mapsInCollection(map);
        if (null != mapsInCollection)
            this.addAll(mapsInCollection);
        else
            this.add(map);
    }

    public void addMapsFromBundle(Bundle arguments) {
        if (null != arguments) {
            // Appends without clearing; ids with no matching map are skipped, and a malformed id
            // string makes UUID.fromString throw.
            ArrayList<String> ids = arguments.getStringArrayList(MAP_IDS);
            if (null != ids) {
                for (String mapId : ids) {
                    Map map = Map.getMapById(java.util.UUID.fromString(mapId));
                    if (null != map)
                        this.add(map);
                }
            }
        }
    }

    public ArrayList<UUID> getListOfMapIds() {
        ArrayList<UUID> mapIds = new ArrayList<>();

        for (Map nextMap : this) {
            mapIds.add(nextMap.mapId);
        }

        return mapIds;
    }

    public ArrayList<String> getStringListOfMapIds() {
        ArrayList<String> mapIds = new ArrayList<>();

        for (Map nextMap : this) {
            mapIds.add(nextMap.mapId.toString());
        }

        return mapIds;
    }
}
