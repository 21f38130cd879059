/*
 * Shows one tapped vehicle in a bottom sheet and reports each button tap, with the vehicle it
 * currently shows, to the listener set by setListener. The vehicle comes from newInstance, is kept
 * in arguments for recreation, and can be swapped by updateData, which rebinds the open view.
 * bindVehicle is the single place that turns a Vehicle into texts and button states, and onDismiss
 * reports every close, including the close button.
 */
package com.meldalin.ui.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.meldalin.R
import com.meldalin.sdk.api.response.Vehicle

/**
 * Sheet at the bottom of the map for a tapped vehicle: its name and QR code, battery, reservation
 * state, and the Reserve / Release, Ring and Unlock buttons, each handed to [OnListener].
 */
class SelectedBikeDialogFragment : DialogFragment() {

    /**
     * Set by newInstance or updateData; onCreate falls back to the serialized copy only when this
     * is null.
     */
    private var bikeVehicle: Vehicle? = null
    private var bikeListener: OnListener? = null

    fun setListener(listener: OnListener?) {
        bikeListener = listener
    }

    fun showDialog(activity: FragmentActivity) {
        show(activity.supportFragmentManager, TAG)
    }

    /** Shows the new state of the vehicle (e.g. after a reservation or its release). */
    fun updateData(vehicle: Vehicle) {
        bikeVehicle = vehicle
        // If there is no view yet, the new data is bound later in onViewCreated.
        view?.let { bindVehicle(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (bikeVehicle == null) {
            // Reached after the fragment was recreated, when the field set in newInstance has been
            // lost.
            bikeVehicle = arguments?.getSerializable(ARG_VEHICLE) as Vehicle?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_selected_bike, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.selectedBikeClose).setOnClickListener {
            dismissAllowingStateLoss()
        }
        view.findViewById<View>(R.id.selectedBikeReserve).setOnClickListener {
            // These lambdas read the field at tap time, so after updateData they pass the new
            // vehicle.
            bikeListener?.onReserve(bikeVehicle)
        }
        view.findViewById<View>(R.id.selectedBikeRelease).setOnClickListener {
            bikeListener?.onRelease(bikeVehicle)
        }
        view.findViewById<View>(R.id.selectedBikeRing).setOnClickListener {
            bikeListener?.onRing(bikeVehicle)
        }
        view.findViewById<View>(R.id.selectedBikeUnlock).setOnClickListener {
            bikeListener?.onUnlock(bikeVehicle)
        }
        bindVehicle(view)
    }

    override fun onStart() {
        super.onStart()
        // Anchors the window at the bottom at full width; the window only exists from onStart.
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
        // Runs for every dismissal, so the listener hears of closes by button, back press or
        // outside tap alike.
        bikeListener?.onDismiss(bikeVehicle)
    }

    private fun bindVehicle(view: View) {
        // With no vehicle, the layout's default texts are left as they are.
        val vehicle = bikeVehicle ?: return
        val name: TextView = view.findViewById(R.id.selectedBikeName)
        val qrCode: TextView = view.findViewById(R.id.selectedBikeQrCode)
        val battery: TextView = view.findViewById(R.id.selectedBikeBattery)
        val status: TextView = view.findViewById(R.id.selectedBikeStatus)
        val reserve: Button = view.findViewById(R.id.selectedBikeReserve)
        val release: Button = view.findViewById(R.id.selectedBikeRelease)

        // An empty or null name falls back to the QR code, and then to an empty string.
        name.text = if (vehicle.name.isNullOrEmpty()) vehicle.qrCode ?: "" else vehicle.name
        qrCode.text = getString(R.string.vehicle_qr_code, vehicle.qrCode ?: "")
        val batteryLevel = vehicle.batteryLevel
        if (batteryLevel != null) {
            battery.text = getString(R.string.vehicle_battery, batteryLevel)
            battery.visibility = View.VISIBLE
        } else {
            // A null battery level hides the row rather than showing an empty value.
            battery.visibility = View.GONE
        }

        when {
            // Checked before reserved, so a vehicle reserved by this user shows Release even when
            // reserved is also 1.
            vehicle.reservedByMe == 1 -> {
                status.text = getString(R.string.vehicle_reserved_by_me, vehicle.reservationMinutes)
                status.visibility = View.VISIBLE
                reserve.visibility = View.GONE
                release.visibility = View.VISIBLE
            }
            vehicle.reserved == 1 -> {
                status.setText(R.string.vehicle_reserved_by_other)
                status.visibility = View.VISIBLE
                reserve.visibility = View.VISIBLE
                // Shown but disabled, so the user can see that the vehicle cannot be reserved.
                reserve.isEnabled = false
                release.visibility = View.GONE
            }
            else -> {
                // The price shows only when the raw number is above zero and the text is
                // non-empty; e.g. raw 0.5 with text "0.50" shows it, while a null raw counts as
                // 0.0 and hides it.
                if ((vehicle.rawReservationPrice ?: 0.0) > 0 && !vehicle.reservationPrice.isNullOrEmpty()) {
                    status.text = getString(R.string.vehicle_reservation_price, vehicle.reservationPrice)
                    status.visibility = View.VISIBLE
                } else {
                    status.visibility = View.GONE
                }
                reserve.visibility = View.VISIBLE
                // Re-enabled because an earlier bind of the same views through updateData may have
                // disabled it.
                reserve.isEnabled = true
                release.visibility = View.GONE
            }
        }
    }

    interface OnListener {
        fun onDismiss(vehicle: Vehicle?)
        fun onReserve(vehicle: Vehicle?)
        fun onRelease(vehicle: Vehicle?)
        fun onUnlock(vehicle: Vehicle?)
        fun onRing(vehicle: Vehicle?)
    }

    companion object {
        /**
         * Tag under which showDialog adds the fragment to the fragment manager.
         */
        const val TAG = "SelectedBikeDialogFragment"
        private const val ARG_VEHICLE = "vehicle"

        @JvmStatic
        fun newInstance(vehicle: Vehicle): SelectedBikeDialogFragment =
            SelectedBikeDialogFragment().apply {
                bikeVehicle = vehicle
                // Stored in arguments as well as the field, so onCreate can restore the vehicle
                // when the fragment is recreated.
                arguments = Bundle().apply { putSerializable(ARG_VEHICLE, vehicle) }
            }
    }
}
