/*
 * Screen for choosing a destination folder. It sets the action bar title and the up arrow, then
 * hosts a single MoveItemFragment in move_items_content under a fixed tag. Both the up arrow and
 * the back key finish the activity.
 */
package com.Allabex.Folders;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.Allabex.R;
import com.Allabex.UI.AllabexMapsActionBarActivity;

import java.util.HashMap;

public final class MoveItemActivity extends AllabexMapsActionBarActivity {
   private final String fragmentTag = "broseFoldersTag";
   private HashMap fragmentCache;

   public MoveItemActivity() {
      super(R.layout.move_item_activity);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setShowHomeAsUp(true);
      ActionBar actionBar = this.getSupportActionBar();

      if (actionBar != null) {
         actionBar.setTitle(R.string.move_to_folder);
      }

      // Looking the fragment up by tag first means a fragment restored by the fragment manager is
      // reused instead of a second one being added.
      Fragment find = this.getSupportFragmentManager().findFragmentByTag(this.fragmentTag);
      MoveItemFragment fragment = ((find instanceof MoveItemFragment) ? (MoveItemFragment) find : null);

      if (fragment == null) {
         fragment = new MoveItemFragment();
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         transaction.add(R.id.move_items_content, fragment, this.fragmentTag);
         // commitAllowingStateLoss lets the commit go through even after state has been saved, at
         // the cost that the addition may not be kept in that saved state.
         transaction.commitAllowingStateLoss();
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() != android.R.id.home) {
         return super.onOptionsItemSelected(item);
      } else {
         this.onBackPressed();
         return true;
      }
   }

   @Override
   public void onBackPressed() {
      this.finish();
   }

   public final void clearFindViewByIdCache() {
      if (this.fragmentCache != null) {
         this.fragmentCache.clear();
      }
   }

   /**
    * Caches findViewById results by view ID. A view that is not found is looked up again on later
    * calls. clearFindViewByIdCache must be called if views are replaced, so that old ones are not
    * returned.
    */
   public final View findCachedViewById(int viewId) {
      if (this.fragmentCache == null) {
         this.fragmentCache = (new HashMap());
      }

      View view = (View) this.fragmentCache.get(viewId);
      if (view == null) {
         view = this.findViewById(viewId);
         this.fragmentCache.put(viewId, view);
      }
      return view;
   }
}
