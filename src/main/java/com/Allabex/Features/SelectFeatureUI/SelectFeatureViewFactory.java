package com.Allabex.Features.SelectFeatureUI;

import android.content.Context;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import c.a.a.a_2;
import tree.binder.b_2;
import c.a.a.c_2;

/**
 * Builds a binder for each tree node view, sharing one context, adapter and pair of callbacks.
 */
public final class SelectFeatureViewFactory extends b_2 {
    private c_2 mAdapter;
    private final Context context;
    private final Function1<a_2, Unit> onClickedListener;
    private final Function1<a_2, String> validityCheckCallback;

    public SelectFeatureViewFactory(Context context, Function1<? super a_2, Unit> onClickedListener,
            Function1<? super a_2, String> validityCheckCallback) {
        this.context = context;
        // These casts only drop the wildcard; a function taking any supertype of a_2 still accepts
        // a_2.
        this.onClickedListener = (Function1<a_2, Unit>) onClickedListener;
        this.validityCheckCallback = (Function1<a_2, String>) validityCheckCallback;
    }

    public final c_2 getMAdapter() {
        return this.mAdapter;
    }

    public final void setMAdapter(c_2 mAdapter) {
        this.mAdapter = mAdapter;
    }

    @Override
    public final c.a.a.b.a_2 getNodeViewBinder(View view, int level) {
        // The binder receives the adapter held at creation time, so setMAdapter affects only
        // binders created afterwards.
        return new SelectFeatureViewBinder(view, context, this.mAdapter, onClickedListener, validityCheckCallback);
    }
}
