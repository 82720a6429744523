/*
 * Gives the tree a LinkMapsViewBinder for every row view, ignoring the layout argument and passing
 * on the context stored here.
 */
package com.Allabex.Features.Layers.LinkLayer;

import android.content.Context;
import android.view.View;

import tree.binder.NodeViewBinder;
import tree.binder.NodeViewBinderProvider;

public class LinkMapsViewFactory extends NodeViewBinderProvider {

  private Context context;

  LinkMapsViewFactory(Context context) {
    this.context = context;
  }

  @Override
  public NodeViewBinder getNodeViewBinder(View view, int layout) {
    return new LinkMapsViewBinder(view, context);
  }

}
