/*
 * Hosts the toolbar strip of the map's bottom panel and turns vertical drags on it into panel
 * movement. The constructors size the drag threshold from the device's touch slop and build one
 * GestureDetector. initViews inflates the layout into this view and points the touch listener of
 * the handle, the services bar, the handle images and the buttons at that same detector. onScroll
 * then forwards the drag distance to mBottomPanel, which must first be set through setBottomPanel
 * or the property. enable turns the controls, their grey tint and the coordinate long-press copy
 * on or off together.
 */
package com.Allabex.MapView

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.Allabex.R
import com.Allabex.UI.TintUtilities

class BottomPanelToolbarView : LinearLayout {

    /**
     * These children are looked up by id after inflation in initViews, so each stays null if the
     * layout lacks that id, and every later use goes through a safe call.
     */
    private var bottomSheetHandle: RelativeLayout? = null
    private var runningServicesBar: TextView? = null
    private var handleDownImage: ImageView? = null
    private var handleFlatImage: ImageView? = null
    private var coordButton: Button? = null
    private var gpsViewModeButton: ImageButton? = null
    private var addPlacemarkButton: ImageButton? = null
    private var placemarkListButton: ImageButton? = null
    private var toolsButton: ImageButton? = null

    var mBottomPanel: BottomPanel? = null
    /**
     * Smallest travel in pixels that counts as a drag, scaled for screen density by
     * ViewConfiguration; shorter movements leave the touch with the child as a tap.
     */
    private val touchSlop: Int

    private val gestureDetector: GestureDetector
    /**
     * Property initializers run before any constructor body, so this listener already exists when
     * the constructors hand it to GestureDetector. onDown and onSingleTapUp return false, so the
     * detector reports a plain tap as not consumed.
     */
    private val gestureListener: GestureDetector.OnGestureListener = object : GestureDetector.OnGestureListener {
        override fun onDown(e: MotionEvent): Boolean {
            return false
        }

        override fun onShowPress(e: MotionEvent) {}

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return false
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // The travel is measured from the touch-down (its y minus the current y, so positive when
            // dragging up). Only a drag that has gone further than touchSlop is forwarded, and only
            // while enabled, so a disabled toolbar never moves the panel.
            val travelY = (e1?.y ?: e2.y) - e2.y
            // When the detector has no touch-down event, e2 stands in for it, travelY is 0, and
            // nothing is forwarded.
            if (isEnabled && Math.abs(travelY) > touchSlop) {
                // For example, a touch-down at y 500 that is now at y 460 gives travelY 40,
                // forwarded when touchSlop is below 40; dragging down to y 540 gives -40.
                mBottomPanel?.onHandleSwiped(travelY)
                return true
            }
            return false
        }

        override fun onLongPress(e: MotionEvent) {}

        // Flings never move the panel, since the swipe is delivered through onScroll; the fling is
        // only reported as consumed while the toolbar is enabled.
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            return isEnabled
        }
    }

    constructor(context: Context) : super(context) {
        // With no primary constructor, each constructor must assign touchSlop and gestureDetector
        // itself, and does so before initViews wires the children to the detector.
        val viewConfiguration = ViewConfiguration.get(context)
        touchSlop = viewConfiguration.scaledTouchSlop
        gestureDetector = GestureDetector(context, gestureListener)
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val viewConfiguration = ViewConfiguration.get(context)
        touchSlop = viewConfiguration.scaledTouchSlop
        gestureDetector = GestureDetector(context, gestureListener)
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val viewConfiguration = ViewConfiguration.get(context)
        touchSlop = viewConfiguration.scaledTouchSlop
        gestureDetector = GestureDetector(context, gestureListener)
        initViews()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing this as the root attaches the inflated children directly under this
        // LinearLayout, so the findViewById calls here and in onTouchEvent can reach them.
        inflater.inflate(R.layout.bottom_panel_toolbar_layout, this)

        bottomSheetHandle = findViewById<View>(R.id.bottomSheetHandle) as RelativeLayout?
        bottomSheetHandle?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                // All nine listeners return the shared detector's answer. That answer is false for
                // a tap, so the child's own touch handling still runs, and it is true once
                // onScroll has taken a drag.
                return gestureDetector.onTouchEvent(motionEvent)
            }
        })

        runningServicesBar = findViewById<View>(R.id.runningServicesBar) as TextView?
        runningServicesBar?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                return gestureDetector.onTouchEvent(motionEvent)
            }
        })

        handleDownImage = findViewById<View>(R.id.handleDownImage) as ImageView?
        handleDownImage?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                return gestureDetector.onTouchEvent(motionEvent)
            }
        })

        handleFlatImage = findViewById<View>(R.id.handleFlatImage) as ImageView?
        handleFlatImage?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                return gestureDetector.onTouchEvent(motionEvent)
            }
        })

        coordButton = findViewById<View>(R.id.coordButton) as Button?
        coordButton?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                return gestureDetector.onTouchEvent(motionEvent)
            }
        })

        gpsViewModeButton = findViewById<View>(R.id.gpsViewModeButton) as ImageButton?
        gpsViewModeButton?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                return gestureDetector.onTouchEvent(motionEvent)
            }
        })

        addPlacemarkButton = findViewById<View>(R.id.addPlacemarkButton) as ImageButton?
        addPlacemarkButton?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                return gestureDetector.onTouchEvent(motionEvent)
            }
        })

        placemarkListButton = findViewById<View>(R.id.placemarkListButton) as ImageButton?
        placemarkListButton?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                return gestureDetector.onTouchEvent(motionEvent)
            }
        })

        toolsButton = findViewById<View>(R.id.toolsButton) as ImageButton?
        toolsButton?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                return gestureDetector.onTouchEvent(motionEvent)
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Drags that start on the toolbar's own background reach the same detector as drags on its
        // children. A touch-down that no child consumed is kept here so the following moves arrive,
        // but only while the map toolbar shows: the expanded panel hides it over the tabs, which
        // must still get their taps.
        return gestureDetector.onTouchEvent(event) || (event.actionMasked == MotionEvent.ACTION_DOWN
                && findViewById<View>(R.id.map_viewer_toolBar)?.visibility == View.VISIBLE)
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    /**
     * Has the same effect as assigning mBottomPanel. Until either is done, swipes are still
     * detected but reach no panel.
     */
    fun setBottomPanel(bottomPanel: BottomPanel) {
        mBottomPanel = bottomPanel
    }

    fun enable(isEnabled: Boolean, coordText: String?) {
        // onScroll and onFling read the toolbar's own flag, so disabling it stops swipes from
        // every child, including placemarkListButton, runningServicesBar and bottomSheetHandle,
        // which are not disabled below.
        this.isEnabled = isEnabled
        addPlacemarkButton?.isEnabled = isEnabled
        toolsButton?.isEnabled = isEnabled
        gpsViewModeButton?.isEnabled = isEnabled
        coordButton?.isEnabled = isEnabled
        handleFlatImage?.isEnabled = isEnabled
        handleDownImage?.isEnabled = isEnabled
        if (isEnabled) {
            addPlacemarkButton?.setColorFilter(null)
            toolsButton?.setColorFilter(null)
            gpsViewModeButton?.setColorFilter(null)
            coordButton?.setTextColor(ContextCompat.getColor(context, R.color.AllabexMapsPrimary))
            // The long-press copy is attached only on the enabling path, where the coordinate
            // button is enabled too; the toast confirms the copy.
            coordButton?.setOnLongClickListener { view ->
                copyCoordinatesToClipboard()
                Toast.makeText(view.context, R.string.copy_coords_toast_text, Toast.LENGTH_SHORT).show()
                true
            }
        } else {
            // Disabled icons are greyed with a colour filter from TintUtilities; the enabling path
            // clears it by setting a null filter.
            addPlacemarkButton?.colorFilter = TintUtilities.getIconColorFilterById(R.color.AllabexMapsGreyTransparent, context)
            toolsButton?.colorFilter = TintUtilities.getIconColorFilterById(R.color.AllabexMapsGreyTransparent, context)
            gpsViewModeButton?.colorFilter = TintUtilities.getIconColorFilterById(R.color.AllabexMapsGreyTransparent, context)
            coordButton?.setTextColor(ContextCompat.getColor(context, R.color.AllabexMapsGreyTransparent))
            // Only the disabled path replaces the coordinate text, so a null coordText blanks the
            // button, and enabling keeps whatever text was last set.
            coordButton?.text = coordText
        }
    }

    fun copyCoordinatesToClipboard() {
        // No-break spaces in the button text become plain spaces before copying, and the clip
        // carries the fixed label text "label".
        val coordString = coordButton?.text.toString().replace("\u00A0", " ")
        val clip = ClipData.newPlainText("label", coordString)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        clipboard?.setPrimaryClip(clip)
    }

}
