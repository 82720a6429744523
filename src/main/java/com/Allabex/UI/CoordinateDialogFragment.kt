/*
 * Shows an AlertDialog with one text field for a coordinate and checks the entry when OK is
 * pressed. prompt fills the fragment's fields and shows it. onCreateDialog builds the field, fills
 * it from the starting location, and takes over the OK button. onOkClicked parses the text through
 * parseCoordinate and passes the location to the callback, whose answer decides whether dismiss
 * runs. The fields live only in memory, so they last across rotation only because the instance is
 * retained.
 */
package com.Allabex.UI

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.location.Location
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.Toast
import com.Allabex.Location.Georeferencing
import com.Allabex.R

/**
 * Asks for a coordinate in the map's coordinate format, starting from a given one. OK parses the
 * text with the map's georeferencing, or else as signed WGS84 degrees, and hands the location to
 * the callback; the dialog closes when the callback returns true and stays open for another try
 * when it returns false. Text that parses in neither format shows the invalid-format message and
 * keeps the dialog open.
 */
class CoordinateDialogFragment : DialogFragment() {

    private var coordinate: Location? = null
    private var title: String? = null
    private var message: String? = null
    private var georeferencing: Georeferencing? = null
    private var callback: ((Location, Context) -> Boolean)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The georeferencing and callback can't be saved, so the instance is kept across
        // configuration changes.
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(activity)
        // A fixed id lets the framework save and restore the typed text when the dialog is
        // rebuilt.
        input.id = android.R.id.edit
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        input.setSingleLine()
        val start = coordinate
        // On a rebuild the restored text is kept instead of being reset to the start coordinate.
        if (savedInstanceState == null && start != null) {
            // With no georeferencing the field starts empty.
            input.setText(georeferencing?.formattedCoordinateFromLocation(start))
            input.selectAll()
        }

        val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create()

        // The OK button is wired after the dialog shows, so that it does not always dismiss.
        dialog.setOnShowListener {
            // Replacing the listener after show removes AlertDialog's own dismiss from the
            // positive button.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { onOkClicked(input.text.toString()) }
        }
        return dialog
    }

    private fun onOkClicked(text: String) {
        // There is no activity once the fragment is detached, so a late click is ignored.
        val context = activity ?: return
        val location = parseCoordinate(text.trim())

        if (location == null) {
            Toast.makeText(context, context.getString(R.string.find_coordinate_error_invalid_format), Toast.LENGTH_SHORT).show()
            return
        }

        // Without a callback the result counts as handled and the dialog closes.
        val handled = callback?.invoke(location, context) ?: true
        if (handled) {
            dismiss()
        }
    }

    private fun parseCoordinate(text: String): Location? {
        // Without georeferencing nothing parses, so OK shows the invalid-format message.
        val georef = georeferencing ?: return null
        // Whitespace-only input arrives here empty after the trim in onOkClicked.
        if (text.isEmpty()) {
            return null
        }
        // Two plain numbers are read as signed degrees when the map's format does not take them.
        return georef.locationFromFormattedCoordinate(text)
                ?: georef.locationFromFormattedCoordinate(text, Georeferencing.CoordinateFormat.eWgs84DegreesSigned)
    }

    override fun onDestroyView() {
        // A retained dialog fragment would otherwise be dismissed when its dialog is destroyed on
        // rotation.
        if (retainInstance) {
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
    }

    companion object {
        /**
         * The tag under which the fragment is added to the activity's FragmentManager.
         */
        private const val TAG = "CoordinateDialogFragment"

        /**
         * Shows the dialog over the activity.
         *
         * @param coordinate the location that the text starts from
         * @param georeferencing the map's georeferencing, which formats and parses the text
         * @param callback gets the entered location and the activity; returns true when it is
         * done with it
         */
        fun prompt(activity: Activity,
                   coordinate: Location,
                   title: String,
                   message: String,
                   georeferencing: Georeferencing,
                   callback: (Location, Context) -> Boolean) {
            // A finishing activity gets no dialog, and the callback is then never called.
            if (activity.isFinishing) {
                return
            }

            val fragment = CoordinateDialogFragment()
            // These fields are set before show, since onCreateDialog reads them when the dialog is
            // built.
            fragment.coordinate = coordinate
            fragment.title = title
            fragment.message = message
            fragment.georeferencing = georeferencing
            fragment.callback = callback
            fragment.show(activity.fragmentManager, TAG)
        }
    }
}
