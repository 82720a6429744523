package com.Allabex.UI.Navigation;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

import java.util.HashMap;

/**
 * The layout is handed to the base class through the constructor.
 */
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
   * Use _$_clearFindViewByIdCache when the views are replaced.
   */
  public final View _$_findCachedViewById(int id)
  {
    if (_$_findViewCache == null)
    {
      this._$_findViewCache = new HashMap();
    }

    View view = (View)this._$_findViewCache.get(id);
    if (view == null)
    {
      view = this.findViewById(id);
      _$_findViewCache.put(id, view);
    }

    return view;
  }

  public final void _$_clearFindViewByIdCache()
  {
    if (this._$_findViewCache != null)
    {
      this._$_findViewCache.clear();
    }

  }

  private HashMap _$_findViewCache;
}
