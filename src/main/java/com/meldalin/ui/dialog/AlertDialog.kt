package com.meldalin.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.meldalin.R
import com.meldalin.sdk.extensions.toColorOrNull
import com.meldalin.sdk.utils.Session

/**
 * A message with an OK button and, when [setCancelButton] was called, a cancel button.
 * OK runs [OnListener.onOkClick] and [OnListener.onYes]; cancel runs [OnListener.onCancelClick]
 * and [OnListener.onNo]. A dialog made not cancelable stays open after OK (e.g. the forced
 * update, whose only way out is its button).
 */
class AlertDialog : DialogFragment() {

    var session: Session? = null

    var message: String? = null

    var okButton: String? = null

    var onListener: OnListener? = null

    private var alertOkTextColor: String? = null
    private var alertCancelLabel: String? = null
    private var alertAllCaps: Boolean = true

    /** Hex colour (e.g. "#0645AD") of the OK button's text. */
    fun setOkButtonTextColor(color: String) {
        alertOkTextColor = color
    }

    /** Shows a cancel button with this label. */
    fun setCancelButton(label: String) {
        alertCancelLabel = label
    }

    fun setAllCaps(allCaps: Boolean) {
        alertAllCaps = allCaps
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_alert, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val messageView: TextView = view.findViewById(R.id.alertMessage)
        val okView: Button = view.findViewById(R.id.alertOk)
        val cancelView: Button = view.findViewById(R.id.alertCancel)

        messageView.text = message ?: ""
        okView.text = okButton ?: getString(R.string.dialog_ok)
        okView.setAllCaps(alertAllCaps)
        // Without an explicit colour the link colour of the session's UI data is used.
        val color = alertOkTextColor ?: session?.uiData?.home?.linkLabelColor
        color.toColorOrNull()?.let { okView.setTextColor(it) }

        val cancelLabel = alertCancelLabel
        if (cancelLabel != null) {
            cancelView.text = cancelLabel
            cancelView.setAllCaps(alertAllCaps)
            cancelView.visibility = View.VISIBLE
        } else {
            cancelView.visibility = View.GONE
        }

        okView.setOnClickListener {
            val current = onListener
            if (isCancelable) dismissAllowingStateLoss()
            current?.onOkClick()
            current?.onYes("", "")
        }
        cancelView.setOnClickListener {
            val current = onListener
            dismissAllowingStateLoss()
            current?.onCancelClick()
            current?.onNo()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }


    /**
     * Two member sets are used by different screens; every method has a default body so each
     * implementer overrides only its own set.
     */
    interface OnListener {
        fun onYes(alpha: String, payload: String) {}
        fun onNo() {}
        fun onOkClick() {}
        fun onCancelClick() {}
    }

    companion object {
        @JvmStatic
        fun newInstance(): AlertDialog = AlertDialog()
    }
}
