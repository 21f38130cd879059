/*
 * Screen where the user enters a one-time code sent to their phone, then verifies it or asks for a
 * resend through RegisterCodeViewModel. onViewCreated reads the "from" argument and the phone
 * number from the session's registerData or auth, and that number feeds every request the fragment
 * builds. The view model calls back through the RegisterCodeNavigator methods, and the value of
 * from decides where a successful verify leads. Buttons are disabled while a request runs and
 * re-enabled by the error or resend callbacks.
 */
package com.meldalin.ui.register.code

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.BR
import com.meldalin.R
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentRegisterCodeBinding
import com.meldalin.sdk.api.response.UserDetails
import com.meldalin.sdk.extensions.disable
import com.meldalin.sdk.extensions.enable
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.sdk.extensions.openActivity
import com.meldalin.sdk.extensions.popBackStackSafe
import com.meldalin.sdk.view.applyClickShrink
import com.meldalin.ui.DashBoardActivity
import com.meldalin.utils.Validation
import com.meldalin.utils.ViewModelProviderFactory
import org.koin.android.ext.android.inject

class RegisterCodeFragment : BaseFragment<FragmentRegisterCodeBinding, RegisterCodeViewModel>(),
    RegisterCodeNavigator {

    private lateinit var binding: FragmentRegisterCodeBinding

    private val factory: ViewModelProviderFactory by inject()

    /**
     * Lazy, so the Koin-injected factory is used only when the view model is first read; onCreate
     * reads it first to set the navigator.
     */
    override val viewModel: RegisterCodeViewModel by lazy {
        ViewModelProvider(this, factory)[RegisterCodeViewModel::class.java]
    }

    override val bindingVariable: Int by lazy {
        BR.viewModel
    }

    override val layoutId: Int by lazy {
        R.layout.fragment_register_code
    }

    override val isStatusBar: Boolean by lazy {
        true
    }

    private var from: String? = null
    private var phoneNumber: String? = null
    /**
     * True only when the user asked for the resend, which decides whether onResendOtpSuccess shows
     * its message.
     */
    private var isResendOtp = false
    private var userDetails: UserDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.setNavigator(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = viewDataBinding

        binding.imageView3.applyClickShrink()
        binding.textView24.applyClickShrink()

        arguments?.let {
            from = it.getString("from")
            userDetails = it.getSerializable("userDetails") as UserDetails?
        }

        val fullPhoneNumber: String
        // registerData wins over auth. For example, phoneCountryCode "+1" and phoneNumber
        // "5550100" show "+15550100", while requests send only "5550100". With neither set,
        // phoneNumber stays null.
        if (viewModel.session.registerData != null) {
            fullPhoneNumber =
                viewModel.session.registerData!!["phoneCountryCode"].asString + viewModel.session.registerData!!["phoneNumber"].asString
            phoneNumber = viewModel.session.registerData!!["phoneNumber"].asString
            binding.textView5.text =
                resources.getString(
                    R.string.enter_the_code_sent_to,
                    fullPhoneNumber
                )
        } else if (viewModel.session.auth != null) {
            fullPhoneNumber =
                viewModel.session.auth?.countryCode + viewModel.session.auth?.phoneNumber
            phoneNumber = viewModel.session.auth?.phoneNumber
            binding.textView5.text =
                resources.getString(R.string.enter_the_code_sent_to, fullPhoneNumber)
        }

        // Arriving from CreatePassword sends a code at once; isResendOtp stays false so its
        // success message is not shown.
        if (from == "CreatePassword") {
            isResendOtp = false
            binding.textView24.disable()
            val jsonObject = JsonObject()
            jsonObject.addProperty("phoneNumber", phoneNumber)
            viewModel.userResendOtp(jsonObject)
        }

    }

    override fun onNextHandle() {
        if (isValid()) {
            binding.imageView3.disable()
            val code: String = binding.etVerifyCode.text.toString()
            val jsonObject = JsonObject()
            jsonObject.addProperty("phoneNumber", phoneNumber)
            jsonObject.addProperty("otp", code)
            viewModel.userVerify(userDetails, jsonObject)
        }
    }

    private fun isValid(): Boolean {
        var isValid = false
        // Checks the code with Validation.isValidName and shows the error on tILPassword when the
        // check fails.
        if (!Validation.isValidName(binding.etVerifyCode.text.toString())) {
            binding.tILPassword.isErrorEnabled = true
            binding.tILPassword.error = getString(R.string.please_enter_a_verification_code)
        } else {
            isValid = true
            binding.tILPassword.isErrorEnabled = false
        }
        return isValid
    }

    override fun onBackHandle() {
        lifecycleActivity?.onBackPressed()
    }

    override fun onDetach() {
        // Without auth, the session token is cleared when the fragment leaves its activity.
        if (viewModel.session.auth == null) {
            viewModel.session.clearToken()
        }
        super.onDetach()
    }

    override fun onVerifySuccess() {
        if (isAdded) {
            lifecycleActivity?.let {
                // CreatePassword passes the typed code on as otp to the password screen. Login and
                // Register store the user's auth, open DashBoardActivity and finish this one. Main
                // pops back. Any other from value, including null from newInstance, does nothing.
                if (from == "CreatePassword") {
                    val code: String = binding.etVerifyCode.text.toString()
                    val bundle = Bundle()
                    bundle.putString("from", "CreatePassword")
                    bundle.putString("otp", code)
                    findNavController().navigateSafe(
                        R.id.action_registerCodeFragment_to_registerPasswordFragment, bundle
                    )
                } else if (from == "Login" || from == "Register") {
                    userDetails?.let { details ->
                        viewModel.session.auth = details.auth
                    }
                    val bundle = Bundle()
                    // Copies App.instance.gaiyoBundle into the extras when it is set.
                    App.instance.gaiyoBundle?.let { extras -> bundle.putAll(extras) }
                    it.openActivity(DashBoardActivity::class.java, "FromLogin", bundle)
                    it.finish()
                } else if (from == "Main") {
                    findNavController().popBackStackSafe()
                }
            }
        }
    }

    override fun onResendOtpHandle() {
        isResendOtp = true
        binding.textView24.disable()
        val jsonObject = JsonObject()
        jsonObject.addProperty("phoneNumber", phoneNumber)
        viewModel.userResendOtp(jsonObject)
    }

    override fun onErrorHandle(message: String) {
        binding.imageView3.enable()
        binding.textView24.enable()
        handleError(message)
    }

    override fun onResendOtpSuccess(message: String) {
        binding.imageView3.enable()
        binding.textView24.enable()
        // Shows the message for a user-requested resend or when not arriving from CreatePassword;
        // only the automatic resend on CreatePassword entry stays silent.
        if (isResendOtp) handleError(message)
        else if (from != "CreatePassword") handleError(message)
    }

    companion object {
        /**
         * Arguments are empty, so from is null and neither the automatic resend nor any success
         * navigation happens.
         */
        fun newInstance(): RegisterCodeFragment {
            val args = Bundle()
            val fragment = RegisterCodeFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
