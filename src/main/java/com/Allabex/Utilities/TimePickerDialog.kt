/*
 * Builds a dialog with two wheels for choosing a duration: 0 to 59 minutes, and seconds from the
 * fixed steps 0, 15, 30 and 45. The init block inflates the layout, sets up both pickers, starts
 * the time at one minute and attaches the view, and seconds() and minutes() read the choice back.
 * Both picker listeners and setStartingTime end by calling updateOkButton, which keeps the
 * positive button disabled while the total is zero.
 */
package com.Allabex.Utilities

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.NumberPicker

import com.Allabex.R

import java.util.concurrent.TimeUnit

@SuppressLint("InflateParams")
class TimePickerDialog(context: Context) : AlertDialog(context) {

    private val minMinutes = TimeUnit.MINUTES.toMinutes(0)
    private val maxMinutes = TimeUnit.MINUTES.toMinutes(59)
    private val fallbackMinutes = TimeUnit.MINUTES.toMinutes(1)
    private val minutesPicker: NumberPicker
    /**
     * The seconds wheel's value is an index 0 to 3 into this array, so seconds() parses the
     * displayed string rather than using that index.
     */
    private val secondValues = arrayOf("0","15","30","45")
    private val secondsPicker: NumberPicker

    init {
        val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialog_view = inflater.inflate(R.layout.time_picker_dialog, null)

        minutesPicker = dialog_view.findViewById<NumberPicker>(R.id.pickerMinutes)!!
        minutesPicker.wrapSelectorWheel = true
        minutesPicker.minValue = minMinutes.toInt()
        minutesPicker.maxValue = maxMinutes.toInt()

        minutesPicker.setOnValueChangedListener { numberPicker, i, i2 -> updateOkButton() }

        secondsPicker = dialog_view.findViewById<NumberPicker>(R.id.pickerSeconds)!!
        secondsPicker.wrapSelectorWheel = true
        secondsPicker.minValue = 0
        secondsPicker.maxValue = secondValues.size-1
        secondsPicker.displayedValues = secondValues

        // Rolling the seconds wheel past its last or first value carries over into the minutes
        secondsPicker.setOnValueChangedListener { _, oldVal, newVal ->
            if(oldVal == secondsPicker.displayedValues.size-1 && newVal == 0){
                val nextMinutes = minutesPicker.value + 1
                minutesPicker.value = if(nextMinutes > minutesPicker.maxValue && nextMinutes < minutesPicker.maxValue){ minutesPicker.value }else{ nextMinutes }
            }else if(oldVal == 0 && newVal == secondsPicker.displayedValues.size-1) {
                val previousMinutes = minutesPicker.value - 1
                minutesPicker.value = if(previousMinutes > minutesPicker.maxValue && previousMinutes < minutesPicker.maxValue){ minutesPicker.value }else{ previousMinutes }
            }

            updateOkButton()
        }

        setStartingTime(1, 0)

        setView(dialog_view)
    }

    fun seconds(): Long {
        val seconds = secondsPicker.displayedValues[secondsPicker.value]
        return seconds.toLong()
    }

    fun minutes(): Long {
        return minutesPicker.value.toLong()
    }

    fun setStartingTime(minutes: Long, seconds: Long){
        // Clamps the minutes into 0 to 59, so for example 75 becomes 59.
        minutesPicker.value = Math.max(minMinutes, Math.min(minutes, maxMinutes)).toInt()

        // Rounds seconds down to a quarter step, so 40 is below 45 and selects index 2, which
        // shows 30.
        secondsPicker.value = when {
            seconds < 15 -> 0
            seconds < 30 -> 1
            seconds < 45 -> 2
            else -> 3
        }

        // A zero duration is never the starting choice, so 0:00 becomes 1:00.
        if (secondsPicker.value == 0 && minutesPicker.value == 0){
            minutesPicker.value = fallbackMinutes.toInt()
        }

        updateOkButton()
    }

    private fun updateOkButton() {
        // getButton returns null until the dialog has been created, so calls made during init
        // return here and leave the button alone.
        val okButton = getButton(android.app.AlertDialog.BUTTON_POSITIVE) ?: return
        okButton.isEnabled = secondsPicker.value != 0 || minutesPicker.value != 0
    }
}
