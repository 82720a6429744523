/*
 * Completion callback for updateAllMaps. It refreshes the map list on every invocation, then shows
 * a no-updates toast only when feedback was requested and no stored record reports a newer
 * version.
 */
package com.Allabex.Utilities;

import android.widget.Toast;

import com.Allabex.AllabexMaps;
import com.Allabex.MapList.MapListFragment;
import com.Allabex.Model.ProductUpdates;
import com.Allabex.R;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class UpdateAllMapsCallback
extends Lambda
implements Function1 {
    final boolean showFeedback;

    @Override
    public final Object invoke(Object p1) {
        this.invoke((List<ProductUpdates>)p1);
        return Unit.INSTANCE;
    }

    /**
     * The list argument is ignored and may be null; the check reads stored records instead.
     */
    public final void invoke(List<ProductUpdates> list) {
        MapListFragment.refreshList();
        if (ProductUpdatesUtils.Companion.noneUpdateInAllMaps() && this.showFeedback) {
            Toast.makeText(AllabexMaps.getAppContext(), R.string.no_map_need_to_update, Toast.LENGTH_LONG).show();
        }
    }

    UpdateAllMapsCallback(boolean showFeedback) {
        super(1);
        this.showFeedback = showFeedback;
    }
}
