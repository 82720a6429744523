package com.Allabex.Features.Layers.LinkLayer;

import android.content.Context;
import android.view.View;

import tree.binder.a_2;
import tree.binder.b_2;

public class LinkMapsViewFactory extends b_2 {

  private Context context;

  LinkMapsViewFactory(Context context) {
    this.context = context;
  }

  /**
   * The layout argument is ignored, and every row gets a LinkMapsViewBinder sharing this context.
   */
  @Override
  public a_2 getNodeViewBinder(View view, int layout) {
    return new LinkMapsViewBinder(view, context);
  }

}
