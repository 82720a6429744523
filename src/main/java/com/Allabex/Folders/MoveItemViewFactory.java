/*
 * Supplies the tree library with a MoveItemViewBinder for each node view. It passes along the
 * context and the listener that receives a folder and its status when a node is selected.
 */
package com.Allabex.Folders;

import android.content.Context;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import tree.binder.NodeViewBinder;
import tree.binder.NodeViewBinderProvider;

public final class MoveItemViewFactory extends NodeViewBinderProvider {
   private final Function1<MoveItemFragment.FolderAndStatus, Unit> onSelectionListener;
   private final Context context;

   public MoveItemViewFactory(Context context, Function1<? super MoveItemFragment.FolderAndStatus, Unit> onSelectionListener) {
      super();
      // The wildcard listener is cast to the exact type the binder expects.
      this.onSelectionListener = (Function1<MoveItemFragment.FolderAndStatus, Unit>) onSelectionListener;
      this.context = context;
   }

   @Override
   public NodeViewBinder getNodeViewBinder(View view, int viewType) {
      return (NodeViewBinder) (new MoveItemViewBinder(view, viewType, this.context, this.onSelectionListener));
   }

   public final Context getMContext() {
      return this.context;
   }
}
