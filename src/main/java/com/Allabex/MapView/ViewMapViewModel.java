/*
 * Declares an empty lifecycle ViewModel with no fields or methods of its own.
 */
package com.Allabex.MapView;

import android.arch.lifecycle.ViewModel;

public class ViewMapViewModel extends ViewModel {
}
