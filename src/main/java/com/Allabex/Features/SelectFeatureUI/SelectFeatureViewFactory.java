/*
 * Supplies the tree view's node binders for feature selection. Each request creates a new
 * SelectFeatureViewBinder that gets the context, the adapter held at that moment, and two
 * callbacks: one run when a node is clicked and one returning a string from a node's validity
 * check. The adapter is not a constructor argument, so setMAdapter must be called before binders
 * are requested, or they receive null.
 */
package com.Allabex.Features.SelectFeatureUI;

import android.content.Context;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import lib.tree.view.TreeNode;
import tree.binder.NodeViewBinderProvider;
import lib.tree.view.TreeViewAdapter;

public final class SelectFeatureViewFactory extends NodeViewBinderProvider {
    private TreeViewAdapter mAdapter;
    private final Context context;
    private final Function1<TreeNode, Unit> onClickedListener;
    private final Function1<TreeNode, String> validityCheckCallback;

    public SelectFeatureViewFactory(Context context, Function1<? super TreeNode, Unit> onClickedListener,
            Function1<? super TreeNode, String> validityCheckCallback) {
        this.context = context;
        // These casts only drop the wildcard; a function taking any supertype of TreeNode still accepts
        // TreeNode.
        this.onClickedListener = (Function1<TreeNode, Unit>) onClickedListener;
        this.validityCheckCallback = (Function1<TreeNode, String>) validityCheckCallback;
    }

    public final TreeViewAdapter getMAdapter() {
        return this.mAdapter;
    }

    public final void setMAdapter(TreeViewAdapter mAdapter) {
        this.mAdapter = mAdapter;
    }

    @Override
    public final tree.binder.NodeViewBinder getNodeViewBinder(View view, int level) {
        // The level argument is ignored, so nodes at every depth get the same binder type.
        return new SelectFeatureViewBinder(view, context, this.mAdapter, onClickedListener, validityCheckCallback);
    }
}
