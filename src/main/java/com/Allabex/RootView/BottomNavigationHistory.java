/*
 * Keeps the visited bottom-navigation tab indexes in an ArrayList that survives recreation through
 * a Bundle: onCreate restores it, add records visits, and pop walks back. onCreate clears the list
 * first, so any visits recorded before it are dropped.
 */
package com.Allabex.RootView;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * The order in which the bottom navigation tabs were visited, most recent last. A tab appears at
 * most once: visiting it again moves it to the end, so going back never lands on the tab that is
 * already shown.
 */
public class BottomNavigationHistory
{
    private static final String NAV_HISTORY_KEY = "BOTTOM_NAVIGATION_HISTORY";

    private ArrayList<Integer> history = new ArrayList<>();

    /**
     * Restores the history saved by onSaveInstanceState. A null bundle leaves it empty.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        history.clear();
        if (savedInstanceState != null)
        {
            ArrayList<Integer> saved = savedInstanceState.getIntegerArrayList(NAV_HISTORY_KEY);
            if (saved != null)
            {
                history.addAll(saved);
            }
        }
    }

    public void onSaveInstanceState(Bundle outState)
    {
        outState.putIntegerArrayList(NAV_HISTORY_KEY, new ArrayList<>(history));
    }

    /**
     * Records a visit to the tab at index.
     */
    public void add(int index)
    {
        // Removes by value, not by position. For example, [0, 2, 1] followed by add(2) becomes [0,
        // 1, 2].
        history.remove(Integer.valueOf(index));
        history.add(index);
    }

    /**
     * Removes and returns the most recent entry. The history must not be empty.
     */
    public Integer pop()
    {
        // On an empty history the index is -1, and ArrayList throws IndexOutOfBoundsException.
        return history.remove(history.size() - 1);
    }

    public Integer get(int position)
    {
        return history.get(position);
    }

    public int size()
    {
        return history.size();
    }
}
