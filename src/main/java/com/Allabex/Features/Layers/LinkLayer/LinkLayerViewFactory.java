/*
 * Builds a LinkLayerViewBinder for each tree row and hands it the stored context and adapter.
 */
package com.Allabex.Features.Layers.LinkLayer;

import android.content.Context;
import android.view.View;

import tree.binder.NodeViewBinder;
import tree.binder.NodeViewBinderProvider;
import lib.tree.view.TreeViewAdapter;

public class LinkLayerViewFactory extends NodeViewBinderProvider {

    private Context context;
    private TreeViewAdapter adapter;

    LinkLayerViewFactory(Context context) {
        this.context = context;
    }

    /**
     * Binders created before this call get a null adapter, so their selection changes do not reach
     * ancestor nodes.
     */
    public void setAdapter(TreeViewAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public NodeViewBinder getNodeViewBinder(View view, int i) {
        return new LinkLayerViewBinder(view, context, adapter);
    }
}
