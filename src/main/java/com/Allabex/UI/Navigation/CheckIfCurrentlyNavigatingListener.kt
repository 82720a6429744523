/*
 * Dialog click handler that clears the stored navigation destination, then asks the given
 * StartNavigationFragment to navigate to the placemark it holds.
 */
package com.Allabex.UI.Navigation

import android.content.DialogInterface
import com.Allabex.Model.NavigationDestination
import com.Allabex.Model.Placemark

internal class CheckIfCurrentlyNavigatingListener(private val startNavigationFragment: StartNavigationFragment, private val placemark: Placemark) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, w: Int) {
        NavigationDestination.deleteDestination()
        startNavigationFragment.navigateToPlacemark(placemark)
    }
}
