package com.meldalin.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.meldalin.App
import com.meldalin.R
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.extensions.navigateSafe
import com.meldalin.sdk.extensions.openActivity
import com.meldalin.sdk.utils.Session
import com.meldalin.ui.DashBoardActivity
import com.meldalin.ui.register.phone.phoneRegisterData
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * First step of LoginFlowActivity. Login sends phone and password to user/login and goes on to
 * the code step with from = "Login"; "Forgot password?" goes to the code step with
 * from = "CreatePassword". Both keep the phone in session.registerData (phoneCountryCode,
 * phoneNumber: what the code step shows and sends). Opened with the sign-in link's "email" and
 * "otp", it sends those to user/login at once and opens the dashboard signed in.
 */
class LoginFragment : Fragment() {

    private val session: Session by inject()
    private val meldalinService: MeldalinService by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val email = arguments?.getString("email")
        val otp = arguments?.getString("otp")
        if (savedInstanceState == null && email != null && otp != null) {
            val jsonObject = JsonObject()
            jsonObject.addProperty("email", email)
            jsonObject.addProperty("otp", otp)
            login(jsonObject, null)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnLoginBack).setOnClickListener {
            requireActivity().onBackPressed()
        }
        view.findViewById<View>(R.id.btnLogin).setOnClickListener { onLogin(view) }
        view.findViewById<View>(R.id.btnForgotPassword).setOnClickListener {
            phoneRegisterData(view)?.let {
                session.registerData = it
                val bundle = Bundle()
                bundle.putString("from", "CreatePassword")
                findNavController().navigateSafe(R.id.action_loginFragment_to_registerCodeFragment, bundle)
            }
        }
    }

    private fun onLogin(view: View) {
        val tILPassword: TextInputLayout = view.findViewById(R.id.tILPassword)
        val password = view.findViewById<EditText>(R.id.etPassword).text.toString()
        tILPassword.error = if (password.isNotEmpty()) null else getString(R.string.please_enter_a_password)
        tILPassword.isErrorEnabled = password.isEmpty()
        val registerData = phoneRegisterData(view) ?: return
        if (password.isEmpty()) return
        val jsonObject = registerData.deepCopy()
        jsonObject.addProperty("password", password)
        login(jsonObject, registerData)
    }

    /**
     * Sends user/login. With [registerData] (the phone login) the answer's token is kept as the
     * pending one and the code step opens; without it (the sign-in link) the answer's auth is
     * stored and the dashboard opens. A refusal shows the backend's message.
     */
    private fun login(jsonObject: JsonObject, registerData: JsonObject?) {
        lifecycleScope.launch {
            val result = meldalinService.userLogin(jsonObject)
            if (result is Result.Success && result.data.code == 200) {
                val userDetails = result.data.data
                session.token = userDetails.auth.token
                if (registerData != null) {
                    session.registerData = registerData
                    val bundle = Bundle()
                    bundle.putString("from", "Login")
                    bundle.putSerializable("userDetails", userDetails)
                    findNavController().navigateSafe(R.id.action_loginFragment_to_registerCodeFragment, bundle)
                } else {
                    session.auth = userDetails.auth
                    val bundle = Bundle()
                    App.instance.gaiyoBundle?.let { bundle.putAll(it) }
                    requireActivity().openActivity(DashBoardActivity::class.java, "FromLogin", bundle)
                    requireActivity().finish()
                }
            } else if (result is Result.Success) {
                Toast.makeText(requireContext(), result.data.message, Toast.LENGTH_LONG).show()
            } else if (result is Result.Failure) {
                Toast.makeText(requireContext(), result.exception.message ?: result.exception.toString(), Toast.LENGTH_LONG).show()
            }
        }
    }
}
