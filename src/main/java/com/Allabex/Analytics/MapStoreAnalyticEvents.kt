/*
 * Logs map store browsing events through the Analytics companion object cast to IAnalytics, mostly
 * with a fixed name and no parameters. The calls are stateless and can come in any order.
 */
package com.Allabex.Analytics

import android.os.Bundle

class MapStoreAnalyticEvents {
    companion object {
        fun logMapStoreLoaded() {
            (Analytics.Companion as IAnalytics).logEvent("ms_opened")
        }

        /**
         * The search term is logged verbatim, as typed by the user, under the event name "search".
         */
        fun logKeywordSearchResultEvent(keyword: String) {
            val parameterBundle = Bundle()
            parameterBundle.putString("search_term", keyword)

            (Analytics.Companion as IAnalytics).logEvent("search", parameterBundle)
        }

        fun logMapStoreMenuAccessed() {
            (Analytics.Companion as IAnalytics).logEvent("ms_menu_opened")
        }

        fun logMapStoreFilterApplied() {
            (Analytics.Companion as IAnalytics).logEvent("ms_filter_applied")
        }

        fun logMapStoreFreeMapFilterApplied() {
            (Analytics.Companion as IAnalytics).logEvent("ms_filter_free_maps")
        }

        fun logMapStoreListAccessed() {
            (Analytics.Companion as IAnalytics).logEvent("ms_list_opened")
        }

        fun logMapExtentsViewed() {
            (Analytics.Companion as IAnalytics).logEvent("ms_product_extents_viewed")
        }

        fun logMapPreviewViewed() {
            (Analytics.Companion as IAnalytics).logEvent("ms_product_previewed_viewed")
        }

        /**
         * An itemId of zero logs nothing. Any other id, including a negative one, is converted to
         * its decimal string, so 1234 is logged as "1234".
         */
        fun logViewItemEvent(itemId: Int) {
            if (itemId != 0) {
                val itemParameterBundle = Bundle()
                itemParameterBundle.putString("item_id", itemId.toString())

                (Analytics.Companion as IAnalytics).logEvent("view_item", itemParameterBundle)
            }
        }
    }
}
