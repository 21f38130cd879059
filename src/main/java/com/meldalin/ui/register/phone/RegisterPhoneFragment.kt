package com.meldalin.ui.register.phone

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.meldalin.R
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.sdk.utils.Session
import org.koin.android.ext.android.inject

/**
 * First step of sign-up: takes the phone country code and number, stores them in
 * session.registerData (phoneCountryCode, phoneNumber: what the code step shows and sends) and
 * goes on to the password step with from = "Register".
 */
class RegisterPhoneFragment : Fragment() {

    private val session: Session by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_register_phone, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnPhoneBack).setOnClickListener {
            requireActivity().onBackPressed()
        }
        view.findViewById<View>(R.id.btnPhoneNext).setOnClickListener { onNext(view) }
    }

    private fun onNext(view: View) {
        session.registerData = phoneRegisterData(view) ?: return
        val bundle = Bundle()
        bundle.putString("from", "Register")
        findNavController().navigateSafe(R.id.action_registerPhone_to_registerPassword, bundle)
    }
}

/**
 * The country code and number typed into [view] (also the login screen's) as registerData
 * (phoneCountryCode, phoneNumber), or null with each empty field's error shown.
 */
fun phoneRegisterData(view: View): JsonObject? {
    val tILCountryCode: TextInputLayout = view.findViewById(R.id.tILCountryCode)
    val tILPhoneNumber: TextInputLayout = view.findViewById(R.id.tILPhoneNumber)
    val etCountryCode: EditText = view.findViewById(R.id.etCountryCode)
    val etPhoneNumber: EditText = view.findViewById(R.id.etPhoneNumber)
    // The code is stored with its leading "+", so the code step shows "+<code><number>".
    val digits = etCountryCode.text.toString().trim().removePrefix("+")
    val phoneNumber = etPhoneNumber.text.toString().trim()
    // Both checks run so that both errors show at once.
    val isCodeValid = digits.isNotEmpty()
    tILCountryCode.isErrorEnabled = !isCodeValid
    tILCountryCode.error = if (isCodeValid) null else view.context.getString(R.string.please_enter_a_country_code)
    val isNumberValid = phoneNumber.isNotEmpty()
    tILPhoneNumber.isErrorEnabled = !isNumberValid
    tILPhoneNumber.error = if (isNumberValid) null else view.context.getString(R.string.please_enter_a_phone_number)
    if (!isCodeValid || !isNumberValid) return null

    val registerData = JsonObject()
    registerData.addProperty("phoneCountryCode", "+$digits")
    registerData.addProperty("phoneNumber", phoneNumber)
    return registerData
}
