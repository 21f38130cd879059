/*
 * Runs the password step of sign-up: it checks the password, confirmation and terms box, adds the
 * password and device details to the session's register data, and sends it through the view model.
 * The "from" argument picks the flow: "CreatePassword" calls userCreatePassword and, on success,
 * stores the auth and opens the dashboard, while any other value calls userRegister and moves on
 * to the code step. The view model calls back into onNextHandle and onBackHandle through the
 * navigator interface, and its callBackRegister answer is handled by the observer set up in
 * onViewCreated. The terms link text is built per brand, and its taps open web pages for the
 * configured URLs.
 */
package com.meldalin.ui.register.password

import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.meldalin.App
import com.meldalin.BR
import com.meldalin.R
import com.meldalin.base.BaseFragment
import com.meldalin.databinding.FragmentRegisterPasswordBinding
import com.meldalin.sdk.api.response.UserDetails
import com.meldalin.sdk.extensions.disable
import com.meldalin.sdk.extensions.enable
import com.meldalin.sdk.extensions.gone
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.sdk.extensions.openActivity
import com.meldalin.sdk.extensions.visible
import com.meldalin.sdk.view.applyClickShrink
import com.meldalin.ui.DashBoardActivity
import com.meldalin.utils.DataStatus
import com.meldalin.utils.StateData
import com.meldalin.utils.Validation
import com.meldalin.utils.ViewModelProviderFactory
import com.meldalin.view.MultiClickTextView
import org.koin.android.ext.android.inject

class RegisterPasswordFragment : BaseFragment<FragmentRegisterPasswordBinding, RegisterPasswordViewModel>(), RegisterPasswordNavigator {

    private lateinit var binding: FragmentRegisterPasswordBinding
    /**
     * Read from the arguments; only "CreatePassword" takes the create-password path, and null or
     * any other value takes the register path.
     */
    private var from: String? = null
    /**
     * Set in onViewCreated from whether the config has a terms URL, and read later by isValid.
     */
    private var isRequiredTermsCondition: Boolean = false
    /**
     * Sent as the "otp" property only on the create-password path.
     */
    private var otp: String? = null
    /** The register answer already acted on: a view made again (Back from the code step) skips it. */
    private var handledRegister: StateData<UserDetails>? = null

    /**
     * Injected by Koin and used by the lazy viewModel below, so the view model is created only on
     * first access and is scoped to this fragment.
     */
    private val factory: ViewModelProviderFactory by inject()

    override val viewModel: RegisterPasswordViewModel by lazy {
        ViewModelProvider(this, factory).get(RegisterPasswordViewModel::class.java)
    }

    override val bindingVariable: Int by lazy {
        BR.viewModel
    }

    override val layoutId: Int by lazy {
        R.layout.fragment_register_password
    }

    override val isStatusBar: Boolean by lazy {
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before any view exists, so the view model can reach onNextHandle and
        // onBackHandle through this navigator.
        viewModel.setNavigator(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = viewDataBinding
        // Both keys are optional, so a fragment from newInstance, whose bundle is empty, leaves
        // from and otp null and uses the register flow.
        arguments?.let { bundle ->
            from = bundle.getString("from")
            otp = bundle.getString("otp")
        }
        binding.imageView2.applyClickShrink()
        binding.imageView3.applyClickShrink()
        // The service agreement label is passed to the link text only when this URL is non-empty,
        // so no tappable label appears without a page to open.
        val serviceAgreementUrl: String? = viewModel.session.config?.serviceAgreementUrl
        // brand-specific behaviour; this build's brand is "htm"
        if ("htm" == "goat") {
            binding.cbTermsCondition.gone()
            binding.txtTermsCondition.setOnClick(object : MultiClickTextView.OnGoNavigator {
                override fun onPrivacyPolicy(label: String) {
                    if (label == getString(R.string.service_agreement) && "htm" == "goat") {
                        findNavController().navigateSafe(R.id.action_fragmentRegisterPassword_to_riderAgreementFragment)
                    }
                }

            }, getString(R.string.terms_service_and_privacy_policy) + " " + getString(R.string.terms_of_service), if (!serviceAgreementUrl.isNullOrEmpty()) getString(R.string.service_agreement) else null, getString(R.string.privacy_policy) + ".", viewModel.createPassword.linkLabelColor)
        } else {
            // Extra brand label passed to the link text; it is null for any brand other than the
            // three named.
            val brandTerms: String? = when {
                "htm" == "ginger" -> getString(R.string.ginger_term)
                "htm" == "ridy" -> getString(R.string.ridy_term)
                "htm" == "oggy" -> getString(R.string.oggy_term)
                else -> null
            }
            // Taps are routed by matching the tapped label against the string resources, so a
            // label is only useful if its text matches one of them exactly.
            binding.txtTermsCondition.setOnClick(object : MultiClickTextView.OnGoNavigator {
                override fun onPrivacyPolicy(label: String) {
                    if (label == getString(R.string.terms_of_service)) {
                        viewModel.session.config?.termsUrl?.let { termsUrl ->
                            val bundle = Bundle().apply {
                                putString("title", getString(R.string.terms_of_service))
                                putString("url", termsUrl)
                            }
                            findNavController().navigateSafe(R.id.action_fragmentRegisterPassword_to_webFragment, bundle)
                        }
                    } else {
                        if (label == getString(R.string.service_agreement)) {
                            viewModel.session.config?.serviceAgreementUrl?.let { agreementUrl ->
                                val bundle = Bundle().apply {
                                    putString("title", getString(R.string.service_agreement))
                                    putString("url", agreementUrl)
                                }
                                findNavController().navigateSafe(R.id.action_fragmentRegisterPassword_to_webFragment, bundle)
                            }
                        } else {
                            // Any label that is neither terms nor service agreement opens the
                            // privacy policy, and nothing happens when its URL is missing from the
                            // config.
                            viewModel.session.config?.privacyPolicyUrl?.let { privacyPolicyUrl ->
                                val bundle = Bundle().apply {
                                    putString("title", getString(R.string.privacy_policy))
                                    putString("url", privacyPolicyUrl)
                                }
                                findNavController().navigateSafe(R.id.action_fragmentRegisterPassword_to_webFragment, bundle)
                            }
                        }
                    }
                }

            }, getString(R.string.terms_service_and_privacy_policy), getString(R.string.terms_of_service), if (!serviceAgreementUrl.isNullOrEmpty()) getString(R.string.service_agreement) else null, getString(R.string.privacy_policy), brandTerms, viewModel.createPassword.linkLabelColor)
        }
        // isRequiredTermsCondition ties the checkbox requirement in isValid to the visibility of
        // termsConditionLayout.
        if (viewModel.session.config?.termsUrl != null) {
            binding.termsConditionLayout.visible()
            isRequiredTermsCondition = true
        } else {
            binding.termsConditionLayout.gone()
            isRequiredTermsCondition = false
        }
        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed and
        // added again on recreation; each answer is acted on once.
        viewModel.callBackRegister.observe(viewLifecycleOwner) {
            // Compared by reference, so only the exact answer object already handled is skipped; a
            // new answer, even with equal contents, is still acted on.
            if (it === handledRegister) return@observe
            handledRegister = it
            if (it.status == DataStatus.SUCCESS) {
                val userDetails = it.data
                if (userDetails != null) {
                    // Create-password success logs the user in straight away, whereas a new
                    // registration still has to confirm a code on the next screen.
                    if (from == "CreatePassword") {
                        viewModel.session.setAuth(userDetails.auth)
                        lifecycleActivity?.apply {
                            val bundle = Bundle().apply {
                                // Any extras held in App.instance.gaiyoBundle are copied into the
                                // dashboard bundle, so the dashboard receives them along with the
                                // "FromLogin" marker.
                                App.instance.gaiyoBundle?.let {
                                    putAll(it)
                                }
                            }
                            openActivity(DashBoardActivity::class.java, "FromLogin", bundle)
                            // The current activity is finished so Back from the dashboard does not
                            // return to sign-up.
                            finish()
                        }
                    } else {
                        // The user details are passed on to the code step as a Serializable under
                        // "userDetails".
                        val bundle = Bundle().apply {
                            putString("from", "Register")
                            putSerializable("userDetails", userDetails)
                        }
                        findNavController().navigateSafe(R.id.action_fragmentRegisterPassword_to_fragmentRegisterCode, bundle)
                    }
                }
            } else {
                // The button disabled in onNextHandle is enabled again here so the user can retry
                // after an error.
                binding.imageView3.enable()
                it.errorMessage?.let { errorMessage -> handleError(errorMessage) }
            }
        }
    }

    /**
     * Nothing is sent unless isValid passes; both branches add to the session's register data, and
     * nothing is sent when it is null.
     */
    override fun onNextHandle() {
        if (isValid()) {
            if (from == "CreatePassword") {
                val registerData = viewModel.session.registerData
                // The create-password request uses the key "newPassword" and adds the otp, while
                // the register request uses "password" and adds referral and location.
                registerData?.addProperty("newPassword", binding.etPassword.text.toString())
                val pushToken = viewModel.session.pushToken
                pushToken?.let { token ->
                    registerData?.addProperty("deviceToken", token)
                }
                // The device's ANDROID_ID is added as "deviceId" only when it is not null.
                val androidId = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
                androidId?.let {
                    registerData?.addProperty("deviceId", it)
                }
                registerData?.addProperty("isSubscribePromotionalSMS", binding.cbMobileSubscription.isChecked)
                registerData?.addProperty("isSubscribePromotionalEmail", binding.cbEmailSubscription.isChecked)
                otp?.let {
                    registerData?.addProperty("otp", it)
                }
                registerData?.let { viewModel.userCreatePassword(it) }
            } else {
                // The button is disabled only on the register path, and the observer enables it
                // again when the answer is not SUCCESS.
                binding.imageView3.disable()
                val registerData = viewModel.session.registerData
                registerData?.addProperty("password", binding.etPassword.text.toString())
                val pushToken = viewModel.session.pushToken
                pushToken?.let { token ->
                    registerData?.addProperty("deviceToken", token)
                }
                val androidId = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
                androidId?.let {
                    registerData?.addProperty("deviceId", it)
                }
                registerData?.addProperty("isSubscribePromotionalSMS", binding.cbMobileSubscription.isChecked)
                registerData?.addProperty("isSubscribePromotionalEmail", binding.cbEmailSubscription.isChecked)
                // The referral code and last known position come from App.instance and are added
                // only when set.
                App.instance.referralCode?.let {
                    registerData?.addProperty("referralCode", it)
                }
                App.instance.latLng?.let {
                    registerData?.addProperty("latitude", it.latitude)
                    registerData?.addProperty("longitude", it.longitude)
                }
                // The updated data is stored back in the session before userRegister is called.
                registerData?.let { viewModel.session.setRegisterData(registerData) }
                registerData?.let { viewModel.userRegister(it) }
            }
        }
    }

    override fun onBackHandle() {
        lifecycleActivity?.onBackPressed()
    }

    /**
     * Writes error text into the input layouts and may show a dialog, so it is more than a pure
     * check; it returns true only when all three checks pass.
     */
    private fun isValid(): Boolean {
        val password = binding.etPassword.text.toString()
        val confirmPassword = binding.etConfirmPassword.text.toString()
        val termsCondition = binding.cbTermsCondition.isChecked
        // every check runs so that all errors are shown at once
        val isPasswordValid = when {
            // Empty is tested first so an empty field gets its own message rather than the format
            // message.
            password.isEmpty() -> {
                binding.tILPassword.isErrorEnabled = true
                binding.tILPassword.error = getString(R.string.please_enter_a_password)
                false
            }
            !Validation.isValidPassword(password) -> {
                binding.tILPassword.isErrorEnabled = true
                binding.tILPassword.error = getString(R.string.password_must_be_at_least_6_characters)
                false
            }
            else -> {
                binding.tILPassword.isErrorEnabled = false
                true
            }
        }
        val isConfirmPasswordValid = when {
            confirmPassword.isEmpty() -> {
                binding.tILConfirmPassword.isErrorEnabled = true
                binding.tILConfirmPassword.error = getString(R.string.please_confirm_your_password)
                false
            }
            !Validation.isValidPassword(confirmPassword) -> {
                binding.tILConfirmPassword.isErrorEnabled = true
                binding.tILConfirmPassword.error = getString(R.string.password_must_be_at_least_6_characters)
                false
            }
            // Example: "secret1" and "secret2", both passing isValidPassword, reach this case and
            // show the match error under the confirm field only.
            !Validation.isMatchPassword(password, confirmPassword) -> {
                binding.tILConfirmPassword.isErrorEnabled = true
                binding.tILConfirmPassword.error = getString(R.string.the_passwords_must_match)
                false
            }
            else -> {
                binding.tILConfirmPassword.isErrorEnabled = false
                true
            }
        }
        // For "goat" the rider agreement flag in App.instance is required; for other brands the
        // checkbox is required only when a terms URL made the layout visible.
        val isTermsAccepted =
                if ("htm" == "goat" && !App.instance.isRiderAgreementChecked) {
                    onShowDialog(getString(R.string.app_name), getString(R.string.please_agree_to_the_terms_of_service_and_privacy_policy_to_proceed), getString(R.string.dialog_ok)) {}
                    false
                } else if ("htm" != "goat" && isRequiredTermsCondition && !termsCondition) {
                    onShowDialog(getString(R.string.app_name), getString(R.string.please_agree_to_the_terms_of_service_and_privacy_policy_to_proceed), getString(R.string.dialog_ok)) {}
                    false
                } else {
                    true
                }
        // Each check has already set its own error, so with three failures all three messages show
        // together.
        return isPasswordValid && isConfirmPasswordValid && isTermsAccepted
    }

    companion object {
        /**
         * Returns the fragment with an empty argument bundle, so from and otp stay null and the
         * register flow is used.
         */
        fun newInstance(): RegisterPasswordFragment {
            val args = Bundle()
            val fragment = RegisterPasswordFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
