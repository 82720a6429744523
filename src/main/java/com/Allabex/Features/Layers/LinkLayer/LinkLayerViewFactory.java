package com.Allabex.Features.Layers.LinkLayer;

import android.content.Context;
import android.view.View;

import tree.binder.a_2;
import tree.binder.b_2;
import c.a.a.c_2;

public class LinkLayerViewFactory extends b_2 {

    private Context context;
    /**
     * Stays null until setAdapter is called. Binders created before then get a null listener.
     */
    private c_2 adapter;

    LinkLayerViewFactory(Context context) {
        this.context = context;
    }

    public void setAdapter(c_2 adapter) {
        this.adapter = adapter;
    }

    /**
     * The binder is given whatever adapter is set at the moment it is created.
     */
    @Override
    public a_2 getNodeViewBinder(View view, int i) {
        return new LinkLayerViewBinder(view, context, adapter);
    }
}
