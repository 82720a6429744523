/*
 * Screen whose layout, project_point_activity, is handed to the superclass constructor; both
 * onCreate overloads show the action bar's Up button when an action bar exists. A small map from
 * view ids to views lets repeated lookups skip findViewById.
 */
package com.Allabex.UI.Navigation;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

import java.util.HashMap;

public final class ProjectPointActivity extends AllabexMapsActionBarActivity
{
  @Override
  public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState)
  {
    super.onCreate(savedInstanceState, persistentState);
    ActionBar supportActionBar = this.getSupportActionBar();
    if (supportActionBar != null)
    {
      supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

  }

  @Override
  public final void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ActionBar supportActionBar = this.getSupportActionBar();
    if (supportActionBar != null)
    {
      supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

  }

  public ProjectPointActivity()
  {
    super(R.layout.project_point_activity);
  }

  /**
   * Views are cached by id. A missing view is stored as null and looked up again on the next call.
   * Use clearFindViewByIdCache when the views are replaced.
   */
  public final View findCachedViewById(int id)
  {
    if (findViewCache == null)
    {
      // The map is created on the first lookup.
      this.findViewCache = new HashMap();
    }

    View view = (View)this.findViewCache.get(id);
    if (view == null)
    {
      view = this.findViewById(id);
      findViewCache.put(id, view);
    }

    return view;
  }

  public final void clearFindViewByIdCache()
  {
    if (this.findViewCache != null)
    {
      this.findViewCache.clear();
    }

  }

  /**
   * Keys are view ids; values are views, or null for ids that were not found.
   */
  private HashMap findViewCache;
}
