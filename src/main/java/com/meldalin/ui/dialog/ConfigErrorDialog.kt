/*
 * Shows a message with one button. The setters store a value and, if the view already exists,
 * write it straight into it; otherwise onViewCreated applies the stored values. The button only
 * forwards to the listener, and onStart widens the window to full width.
 */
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
 * Shown when the app configuration could not be loaded. Its button (Retry) calls
 * [OnListener.onSubmit] and leaves the dialog open; the host dismisses it once a later request
 * succeeds.
 */
class ConfigErrorDialog : DialogFragment() {

    /**
     * Held only in fields, not in arguments. A fragment recreated by the system starts with them
     * null and shows an empty message, the default label and no listener until they are set again.
     */
    private var configSession: Session? = null
    private var configMessage: String? = null
    private var configOkButton: String? = null
    private var configListener: OnListener? = null

    fun setSession(session: Session) {
        configSession = session
    }

    fun setMessage(message: String) {
        configMessage = message
        // Before onCreateView the view is null. The stored value is then applied in onViewCreated.
        view?.findViewById<TextView>(R.id.configErrorMessage)?.text = message
    }

    fun setOkButton(okButton: String) {
        configOkButton = okButton
        view?.findViewById<Button>(R.id.configErrorOk)?.text = okButton
    }

    fun setOnListener(listener: OnListener) {
        configListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.dialog_config_error, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val message: TextView = view.findViewById(R.id.configErrorMessage)
        val ok: Button = view.findViewById(R.id.configErrorOk)
        message.text = configMessage ?: ""
        // Falls back to the retry string when setOkButton was not called.
        ok.text = configOkButton ?: getString(R.string.retry)
        // The button takes the link colour of the session's UI data when one is set.
        configSession?.uiData?.home?.linkLabelColor.toColorOrNull()?.let { ok.setTextColor(it) }
        ok.setOnClickListener { configListener?.onSubmit() }
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart, once the dialog has its window: width matches the parent and height
        // wraps the content.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    interface OnListener {
        fun onSubmit()
    }

    companion object {
        @JvmStatic
        fun newInstance(): ConfigErrorDialog = ConfigErrorDialog()
    }
}
