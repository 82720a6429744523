/*
 * Draws a compass dial with bearing and course indicators and an azimuth readout, and turns raw
 * sensor readings into that display. The host feeds readings to onCompassSensorChanged, which
 * filters them and writes mCurrentHeading. That setter rotates the dial and rewrites the text, and
 * an attached CompassUpdateListener is then told the new value. Child views are looked up only in
 * onFinishInflate, so until then every update reaches null views and changes nothing on screen.
 */
package com.Allabex.UI.Navigation

import android.arch.lifecycle.LifecycleObserver
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.Allabex.R

class CompassView : RelativeLayout, LifecycleObserver {

    /**
     * Implemented by a host activity that supplies its own images. It receives the three views
     * once, after inflation, and only if all three were found.
     */
    interface CompassViewActivity {
        fun setCompassImages(compassImage: ImageView, bearingIndicator: ImageView, courseIndicator: ImageView)
    }

    interface CompassUpdateListener {
        fun onCompassUpdate(azimuthDegrees: Float)
    }

    private var compassDial: FrameLayout? = null
    private var compassImage: ImageView? = null
    private var bearingIndicator: ImageView? = null
    private var courseIndicator: ImageView? = null
    private var azimuthText: TextView? = null

    /**
     * Setting false hides both indicators and blanks the azimuth, but setting true re-shows
     * nothing, so callers must call hasBearing and hasCourse again.
     */
    var mCanDetectOrientation:Boolean = true
        set(value) { field = value; applyOrientationDetection(value) }

    private var updateListener: CompassUpdateListener? = null
    var mCurrentHeading = 0.0f
        set(value) {
            // The stored heading stays below 360, so a reading of 360 is kept as 0. The dial then
            // rotates by 360 minus the heading: a heading of 90 gives a rotation of 270.
            val normalizedValue = value % 360
            field = normalizedValue
            // The dial turns against the heading so north keeps pointing north
            compassDial?.rotation = Math.abs(360 - normalizedValue % 360)
            azimuthText?.text = String.format(context.getString(R.string.azimuth_format), normalizedValue)
        }
    /**
     * When false, onCompassSensorChanged drops every reading and the dial stays at its last
     * heading.
     */
    var mListenToUpdates = true



    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflateLayout()
    }

    private fun inflateLayout() {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.compass_view, this)

    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The flag is applied again after these lookups because a false value set before inflation
        // had no views to hide.
        compassDial = this.findViewById(R.id.compass_dial) as FrameLayout?
        compassImage = this.findViewById(R.id.compass) as ImageView?
        bearingIndicator = this.findViewById(R.id.bearing_indicator) as ImageView?
        courseIndicator = this.findViewById(R.id.course_indicator) as ImageView?
        azimuthText = this.findViewById(R.id.azimuth) as TextView?


        applyOrientationDetection(this.mCanDetectOrientation)

        val context = getContext()
        // Images are assigned only when the context is an AppCompatActivity; with any other
        // context the layout's own images stay. An activity implementing CompassViewActivity takes
        // over the images, otherwise the default navigation drawables are loaded.
        when (context) {
            is AppCompatActivity -> {
                if (context is CompassViewActivity) {
                    val compass = this.compassImage
                    val bearing = this.bearingIndicator
                    val course = this.courseIndicator
                    if (compass != null && bearing != null && course != null) {
                        context.setCompassImages(compass, bearing, course)
                    }
                }  else {
                    compassImage?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.navigation_compass_dial))
                    bearingIndicator?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.navigation_compass_bearing))
                    courseIndicator?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.navigation_compass_course))
                }
            }
        }
    }

    private fun applyOrientationDetection(shouldDetect: Boolean) {
        if (!shouldDetect) {
            hasBearing(false)
            hasCourse(false)
            azimuthText?.text = context.getString(R.string.no_value)
        }
    }

    fun hasBearing(hasBearing: Boolean) {
        this.bearingIndicator?.visibility = if (hasBearing) View.VISIBLE else View.GONE
    }

    fun hasCourse(hasCourse: Boolean) {
        this.courseIndicator?.visibility = if (hasCourse) View.VISIBLE else View.GONE
    }

    fun updateBearing(bearing: Float) {
        bearingIndicator?.rotation = bearing
    }

    fun updateCourse(course: Float) {
        courseIndicator?.rotation = course
    }

    fun attachCompassListener(updateListener: CompassUpdateListener) {
        this.updateListener = updateListener
    }

    fun onCompassSensorChanged(compassReading: Float) {
        if (!mListenToUpdates) return
        var degrees = compassReading
        // Negative readings are shifted up by a full turn, so -45 becomes 315.
        if (degrees < 0) degrees = 360 + degrees
        // Changes of 1 degree or less are ignored. The difference is not wrapped, so a move from
        // 359.5 to 0.5 counts as 359 degrees and updates the dial.
        if (Math.abs(mCurrentHeading - degrees) > 1 ) {
            mCurrentHeading = degrees
            updateListener?.let {
                it.onCompassUpdate(degrees)
            }
        }
    }
}
