/*
 * Fills a single title field from a host that implements GeofenceTitleDataInterface once the host
 * is created. On back, it writes the trimmed text back through setGeofenceTitle. Without that
 * interface the field stays empty and nothing is saved.
 */
package com.Allabex.Geofencing

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.Allabex.R
import com.Allabex.UI.BackButtonListener

/**
 * Shows the title of the geofence being edited. The host activity supplies and stores the title
 * through GeofenceTitleDataInterface; the edited title is stored when the user leaves the screen.
 */
class EditGeofenceTitleFragment : Fragment(), BackButtonListener {

    interface GeofenceTitleDataInterface {
        fun getGeofenceTitle(): String
        fun setGeofenceTitle(title: String)
    }

    private var dataInterface: GeofenceTitleDataInterface? = null
    private var titleEdit: EditText? = null

    /**
     * The title shown when the screen opened. An emptied title falls back to it.
     */
    private var initialTitle = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.geofence_title_fragment, container, false)
    }

    // The host reads its extras after its own onCreate, which inflates this fragment: the data is
    // asked for once the host is created.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val view = view ?: return
        dataInterface = activity as? GeofenceTitleDataInterface
        titleEdit = view.findViewById(R.id.geofence_title_edit)

        // The title is read again after a restore too, so the fallback in onBackButton is correct
        // even when the field keeps text the user typed.
        initialTitle = dataInterface?.getGeofenceTitle() ?: ""
        // A restored fragment keeps the text the user typed.
        if (savedInstanceState == null) {
            titleEdit?.setText(initialTitle)
        }
    }

    override fun onBackButton(): Boolean {
        // Trimming first makes a title of only spaces count as empty, so "   " is replaced by
        // initialTitle.
        val title = titleEdit?.text?.toString()?.trim() ?: ""
        dataInterface?.setGeofenceTitle(if (title.isEmpty()) initialTitle else title)
        // Always true, so the title never blocks leaving the screen.
        return true
    }
}
