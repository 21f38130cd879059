/*
 * Shows one docking station's vehicles as rows with buttons. setStation copies the vehicle list,
 * and bindStation rebuilds every row from that copy: in onViewCreated, and after setStation or
 * updateVehicleData once the view exists. Each row's buttons pass their vehicle to the listener,
 * and every dismissal calls its onDismiss. The session only supplies a button colour.
 */
package com.meldalin.ui.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.meldalin.R
import com.meldalin.sdk.api.response.Station
import com.meldalin.sdk.api.response.Vehicle
import com.meldalin.sdk.extensions.toColorOrNull
import com.meldalin.sdk.utils.Session

/**
 * A docking station with its vehicles; each row offers Reserve (or Release when reserved by me)
 * and Ring, handed to [OnListener].
 */
class DockingDialog : DialogFragment() {

    private var dockStation: Station? = null
    private var dockSession: Session? = null
    private var dockListener: OnListener? = null
    /**
     * A separate list, so updateVehicleData can replace entries without changing station.vehicles.
     */
    private val dockVehicles = ArrayList<Vehicle>()

    fun setStation(station: Station) {
        dockStation = station
        // Cleared first so that a second station replaces the rows instead of appending to them.
        dockVehicles.clear()
        dockVehicles.addAll(station.vehicles)
        view?.let { bindStation(it) }
    }

    fun setSession(session: Session) {
        dockSession = session
    }

    fun setListener(listener: OnListener) {
        dockListener = listener
    }

    /** Replaces the station's vehicle with the same QR code by [vehicle] and shows the list again. */
    fun updateVehicleData(vehicle: Vehicle) {
        // A vehicle matches by identity or by an equal non-null qrCode. With qrCodes "A" and "B"
        // stored, an update whose qrCode is "B" replaces index 1. Two vehicles without a qrCode
        // match only when they are the same object.
        val index = dockVehicles.indexOfFirst {
            it === vehicle || (it.qrCode != null && it.qrCode == vehicle.qrCode)
        }
        // An unmatched vehicle (index -1) changes nothing, but the list is still redrawn.
        if (index >= 0) {
            dockVehicles[index] = vehicle
        }
        view?.let { bindStation(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_docking, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.dockingClose).setOnClickListener { dismissAllowingStateLoss() }
        bindStation(view)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whether from the close button, back or a tap outside.
        dockListener?.onDismiss()
    }

    private fun bindStation(view: View) {
        val title: TextView = view.findViewById(R.id.dockingTitle)
        val description: TextView = view.findViewById(R.id.dockingDescription)
        val empty: TextView = view.findViewById(R.id.dockingEmpty)
        val list: LinearLayout = view.findViewById(R.id.dockingVehicles)

        title.text = dockStation?.name ?: ""
        val stationDescription = dockStation?.description
        // A null or empty description hides the line.
        if (stationDescription.isNullOrEmpty()) {
            description.visibility = View.GONE
        } else {
            description.text = stationDescription
            description.visibility = View.VISIBLE
        }

        // Old rows are removed first so that redrawing does not duplicate them.
        list.removeAllViews()
        empty.visibility = if (dockVehicles.isEmpty()) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(view.context)
        for (vehicle in dockVehicles) {
            // Inflated against the list for its layout params but not attached, then added
            // explicitly.
            val row = inflater.inflate(R.layout.dialog_docking_vehicle, list, false)
            bindRow(row, vehicle)
            list.addView(row)
        }
    }

    private fun bindRow(row: View, vehicle: Vehicle) {
        val name: TextView = row.findViewById(R.id.dockingVehicleName)
        val info: TextView = row.findViewById(R.id.dockingVehicleInfo)
        val reserve: Button = row.findViewById(R.id.dockingVehicleReserve)
        val release: Button = row.findViewById(R.id.dockingVehicleRelease)
        val ring: Button = row.findViewById(R.id.dockingVehicleRing)

        val vehicleName = vehicle.name
        // Falls back to the qrCode, then to "", when the name is null or empty.
        name.text = if (vehicleName.isNullOrEmpty()) vehicle.qrCode ?: "" else vehicleName
        val batteryLevel = vehicle.batteryLevel
        // Order matters. A vehicle with both reservedByMe == 1 and reserved == 1 shows the
        // "reserved by me" text, and battery shows only for unreserved vehicles.
        info.text = when {
            vehicle.reservedByMe == 1 ->
                getString(R.string.vehicle_reserved_by_me, vehicle.reservationMinutes)
            vehicle.reserved == 1 -> getString(R.string.vehicle_reserved_by_other)
            batteryLevel != null -> getString(R.string.vehicle_battery, batteryLevel)
            else -> getString(R.string.vehicle_qr_code, vehicle.qrCode ?: "")
        }

        // My reservation swaps Reserve for Release. Otherwise Reserve is shown, and disabled when
        // someone else holds the vehicle.
        if (vehicle.reservedByMe == 1) {
            reserve.visibility = View.GONE
            release.visibility = View.VISIBLE
        } else {
            reserve.visibility = View.VISIBLE
            reserve.isEnabled = vehicle.reserved != 1
            release.visibility = View.GONE
        }

        // Buttons take the link colour of the session's UI data when one is set.
        dockSession?.uiData?.home?.linkLabelColor.toColorOrNull()?.let {
            reserve.setTextColor(it)
            release.setTextColor(it)
            ring.setTextColor(it)
        }

        // Each lambda captures this row's vehicle object. After updateVehicleData the redraw binds
        // the new object.
        reserve.setOnClickListener { dockListener?.onReserve(vehicle) }
        release.setOnClickListener { dockListener?.onRelease(vehicle) }
        ring.setOnClickListener { dockListener?.onRing(vehicle) }
    }


    /**
     * The parameters are nullable, but bindRow always passes a non-null vehicle.
     */
    interface OnListener {
        fun onReserve(vehicle: Vehicle?)
        fun onRelease(vehicle: Vehicle?)
        fun onRing(vehicle: Vehicle?)
        fun onDismiss()
    }

    companion object {
        /**
         * Lets Java callers write DockingDialog.newInstance() without going through Companion.
         */
        @JvmStatic
        fun newInstance(): DockingDialog = DockingDialog()
    }
}
