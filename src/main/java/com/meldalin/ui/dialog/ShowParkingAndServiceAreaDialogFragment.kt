/*
 * Shows a zone's name and optional description as a bottom sheet and tells the listener when it
 * closes. setData keeps the texts both in fields and in arguments. onCreate reloads them from
 * arguments so they survive recreation, and onViewCreated binds them only once, so setData has to
 * come before showDialog for the texts to appear.
 */
package com.meldalin.ui.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.meldalin.R

/**
 * Name and description of a parking zone, service area or custom pin; closing it calls
 * [OnListener.onDismiss].
 */
class ShowParkingAndServiceAreaDialogFragment : DialogFragment() {

    private var areaName: String? = null
    private var areaDescription: String? = null
    private var areaListener: OnListener? = null

    /**
     * Replaces any earlier arguments; either value may be null.
     */
    fun setData(name: String?, description: String?) {
        areaName = name
        areaDescription = description
        arguments = Bundle().apply {
            putString(ARG_NAME, name)
            putString(ARG_DESCRIPTION, description)
        }
    }

    fun setListener(listener: OnListener?) {
        areaListener = listener
    }

    fun showDialog(activity: FragmentActivity) {
        show(activity.supportFragmentManager, TAG)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Overwrites the fields with the stored copy; without arguments, the fields keep whatever
        // they already hold.
        arguments?.let {
            areaName = it.getString(ARG_NAME)
            areaDescription = it.getString(ARG_DESCRIPTION)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_parking_service_area, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val name: TextView = view.findViewById(R.id.areaName)
        val description: TextView = view.findViewById(R.id.areaDescription)
        name.text = areaName ?: ""
        // A null or empty description hides its view instead of leaving a blank line.
        if (areaDescription.isNullOrEmpty()) {
            description.visibility = View.GONE
        } else {
            description.text = areaDescription
            description.visibility = View.VISIBLE
        }
        view.findViewById<View>(R.id.areaClose).setOnClickListener { dismissAllowingStateLoss() }
    }

    override fun onStart() {
        super.onStart()
        // Anchors the window at the bottom at full width, applied in onStart once the window
        // exists.
        dialog?.window?.let { window ->
            window.setGravity(Gravity.BOTTOM)
            window.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Called for any dismissal, including the close button.
        areaListener?.onDismiss()
    }

    interface OnListener {
        fun onDismiss()
    }

    companion object {
        const val TAG = "ShowParkingAndServiceAreaDialogFragment"
        private const val ARG_NAME = "name"
        private const val ARG_DESCRIPTION = "description"

        /**
         * Returns an empty dialog; the texts come from setData.
         */
        @JvmStatic
        fun newInstance(): ShowParkingAndServiceAreaDialogFragment =
            ShowParkingAndServiceAreaDialogFragment()
    }
}
