package com.Allabex.Analytics

import android.os.Bundle

/**
 * This object has no state. Every call forwards at once to Analytics.
 */
class MapStoreAnalyticEvents {
    companion object {
        fun logMapStoreLoaded() {
            Analytics.logEvent("ms_opened")
        }

        /**
         * The keyword is sent exactly as given, with no trimming.
         */
        fun logKeywordSearchResultEvent(keyword: String) {
            val parameterBundle = Bundle()
            parameterBundle.putString("search_term", keyword)

            Analytics.logEvent("search", parameterBundle)
        }

        fun logMapStoreMenuAccessed() {
            Analytics.logEvent("ms_menu_opened")
        }

        fun logMapStoreFilterApplied() {
            Analytics.logEvent("ms_filter_applied")
        }

        fun logMapStoreFreeMapFilterApplied() {
            Analytics.logEvent("ms_filter_free_maps")
        }

        fun logMapStoreListAccessed() {
            Analytics.logEvent("ms_list_opened")
        }

        fun logMapExtentsViewed() {
            Analytics.logEvent("ms_product_extents_viewed")
        }

        fun logMapPreviewViewed() {
            Analytics.logEvent("ms_product_previewed_viewed")
        }

        /**
         * An id of 0 logs nothing. Other ids are sent as strings, so 42 becomes "42".
         */
        fun logViewItemEvent(itemId: Int) {
            if (itemId != 0) {
                val itemParameterBundle = Bundle()
                itemParameterBundle.putString("item_id", itemId.toString())

                Analytics.logEvent("view_item", itemParameterBundle)
            }
        }
    }
}
