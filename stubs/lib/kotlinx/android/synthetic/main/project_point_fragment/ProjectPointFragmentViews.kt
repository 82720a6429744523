// Stand-in for the Kotlin Android extensions' synthetic views of the layout project_point_fragment
// (kotlinx.android.synthetic.main.project_point_fragment.*): each view of the layout, looked up by
// id in the fragment's view; null while the fragment has no view or the view isn't in it.
package kotlinx.android.synthetic.main.project_point_fragment

import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.Allabex.R
import com.Allabex.UI.Navigation.CompassView

/**
 * Each access calls findViewById again, while the Kotlin extensions' synthetic properties keep
 * found views in a cache for each fragment.
 */
val Fragment.gpsStatusText get() = SyntheticViews.find<TextView>(this, R.id.gpsStatusText)
val Fragment.compassView get() = SyntheticViews.find<CompassView>(this, R.id.compassView)
val Fragment.lockButton get() = SyntheticViews.find<Switch>(this, R.id.lockButton)
val Fragment.headingView get() = SyntheticViews.find<TextInputLayout>(this, R.id.headingView)
val Fragment.headingInput get() = SyntheticViews.find<TextInputEditText>(this, R.id.headingInput)
val Fragment.distanceView get() = SyntheticViews.find<TextInputLayout>(this, R.id.distanceView)
val Fragment.distanceInput get() = SyntheticViews.find<TextInputEditText>(this, R.id.distanceInput)
val Fragment.distanceUnits get() = SyntheticViews.find<Button>(this, R.id.distanceUnits)
val Fragment.navigateButton get() = SyntheticViews.find<Button>(this, R.id.navigateButton)
