/*
 * Adapter that turns the update list produced by fetchUpdatesForMaps into at most one call of the
 * caller's block, and it keeps no state besides that block.
 */
package com.Allabex.Utilities;

import com.Allabex.Model.ProductUpdates;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class WhenContainUpdatableMapsCallback
extends Lambda
implements Function1 {
    final Function0 block;

    @Override
    public final Object invoke(Object p1) {
        this.invoke((List<ProductUpdates>)p1);
        return Unit.INSTANCE;
    }

    public final void invoke(List<ProductUpdates> list) {
        // A null list, as passed after a cancelled query, runs nothing, and an empty list also
        // leaves the block unrun.
        if (list == null) {
            return;
        }
        // run the block once any map is not at its latest available version
        for (ProductUpdates updates : list) {
            if (!updates.getCurrentIsLatestAvailable()) {
                this.block.invoke();
                return;
            }
        }
    }

    WhenContainUpdatableMapsCallback(Function0 block) {
        super(1);
        this.block = block;
    }
}
