/*
 * Exercises every signed-out path into an account. These include registering from the home screen,
 * logging in by phone and password, the forgot-password code flow, a sign-in link opened on the
 * dashboard and the terms links. The field checks and server failures on each step are tested too.
 * fromHome or link starts the flow activity that the dashboard launched, and the helpers then act
 * on views of the step shown in that activity's nav host. assertSignedInDashboard follows the
 * flow's final launch into a new dashboard and checks that its login panel is hidden. Tests read
 * the backend's logged requests and issued codes to check what the app sent and to enter the right
 * code.
 */
package com.meldalin.ui.register

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.textfield.TextInputLayout
import com.meldalin.AppTestBase
import com.meldalin.R
import com.meldalin.ui.DashBoardActivity
import com.meldalin.ui.login.LoginFlowActivity
import com.meldalin.ui.login.LoginFragment
import com.meldalin.ui.register.code.RegisterCodeFragment
import com.meldalin.ui.register.password.RegisterPasswordFragment
import com.meldalin.ui.web.WebFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

class RegisterTest : AppTestBase() {
    /**
     * The login or register flow activity under test. start() sets it, and every view helper reads
     * it, so no helper may run before a flow has started.
     */
    private lateinit var flow: ActivityController<out AppCompatActivity>

    /**
     * The visible step is the nav host's primary navigation fragment. The !! fails the test if
     * none is set.
     */
    private fun screen() = (flow.get().supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment!!
    private fun <T : View> v(id: Int): T = screen().requireView().findViewById(id)
    private fun type(id: Int, text: String) = v<EditText>(id).setText(text)
    /**
     * Idles after each click so the work it starts, including a move to another step, is finished
     * before the next assertion.
     */
    private fun tap(id: Int) { v<View>(id).performClick(); idle() }
    /**
     * Returns null when the field shows no error, which assertNull relies on.
     */
    private fun error(id: Int) = v<TextInputLayout>(id).error?.toString()
    private fun str(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun toast(text: String) = waitFor(text) { ShadowToast.getTextOfLatestToast() == text }

    private fun <A : AppCompatActivity> start(intent: Intent, cls: Class<A>) {
        // Checks the launched intent targets the expected class before building it, so a wrong
        // launch fails with a clear comparison.
        assertEquals(cls.name, intent.component!!.className)
        flow = Robolectric.buildActivity(cls, intent).setup()
        idle()
    }

    /** Taps [button] on the signed-out home screen and starts the flow it opens. */
    private fun <A : AppCompatActivity> fromHome(button: Int, cls: Class<A>) {
        locateAt()
        val home = launch()
        // Waits for the configuration so the home screen is ready before its button is pressed.
        waitFor("config") { session.config != null }
        mainFragment().requireView().findViewById<View>(button).performClick()
        idle()
        // Robolectric records the launch from home instead of running it. start() builds the flow
        // activity from that recorded intent.
        start(shadowOf(home).nextStartedActivity, cls)
    }

    /** Home Register button -> RegisterFlowActivity -> the phone step with [number]. */
    private fun register(code: String = "44", number: String = "7700900123") {
        fromHome(R.id.btnRegister, RegisterFlowActivity::class.java)
        type(R.id.etCountryCode, code); type(R.id.etPhoneNumber, number)
        tap(R.id.btnPhoneNext)
    }

    /** Home Login button -> the login screen with the seeded rider's phone and [password], then [button]. */
    private fun login(button: Int, password: String = "", number: String = "612345678") {
        fromHome(R.id.btnLogin, LoginFlowActivity::class.java)
        type(R.id.etCountryCode, "31"); type(R.id.etPhoneNumber, number); type(R.id.etPassword, password)
        tap(button)
    }

    /** Starts the app from a sign-in link with [otp]; the home screen hands it to the login flow. */
    private fun link(otp: String) {
        // The email and otp extras stand for a sign-in link. The dashboard is expected to pass
        // them on by starting the login flow.
        val intent = Intent(app, DashBoardActivity::class.java).putExtra("email", "rider@example.com").putExtra("otp", otp)
        val home = Robolectric.buildActivity(DashBoardActivity::class.java, intent).setup().get()
        // The hand-off to the login flow is not immediate, so the test polls until a started
        // activity is recorded.
        waitFor("login flow") { shadowOf(home).peekNextStartedActivity() != null }
        start(shadowOf(home).nextStartedActivity, LoginFlowActivity::class.java)
    }

    private fun password(p: String, c: String = p, terms: Boolean = true) {
        type(R.id.etPassword, p); type(R.id.etConfirmPassword, c)
        // Sets the checkbox state directly instead of clicking it, so repeated calls leave it as
        // asked rather than toggling it.
        v<CheckBox>(R.id.cbTermsCondition).isChecked = terms
        // imageView3 is the submit control on both the password step and the code step.
        tap(R.id.imageView3)
    }

    /**
     * A null code, which lastCode gives when nothing was sent, is typed as empty text.
     */
    private fun enterCode(code: String?) { type(R.id.etVerifyCode, code ?: ""); tap(R.id.imageView3) }

    private fun assertSignedInDashboard() {
        // The flow must launch the dashboard with from=FromLogin and finish itself. The test
        // builds that dashboard from the same intent, stores it in controller and checks that the
        // login layout is gone.
        waitFor("dashboard") { shadowOf(flow.get()).peekNextStartedActivity() != null }
        val next = shadowOf(flow.get()).nextStartedActivity
        assertEquals("FromLogin", next.getStringExtra("from"))
        assertTrue(flow.get().isFinishing)
        controller = Robolectric.buildActivity(DashBoardActivity::class.java, next).setup()
        idle()
        assertEquals(View.GONE, mainFragment().requireView().findViewById<View>(R.id.loginLayout).visibility)
    }

    @Test
    fun a_registerFromHomeThenCodeSignsIn() {
        register()
        password("secret1")
        waitFor("code screen") { screen() is RegisterCodeFragment }
        // Back from the code step must return to the password step, and a second submit must reach
        // the code step again.
        flow.get().onBackPressed(); idle()
        assertTrue(screen() is RegisterPasswordFragment)
        password("secret1")
        waitFor("code screen") { screen() is RegisterCodeFragment }
        // The password step was submitted twice, so only the newest register body is checked.
        val sent = requestsTo("user/register").last().second
        assertEquals("+44", sent["phoneCountryCode"].asString)
        assertEquals("secret1", sent["password"].asString)
        // The registration must carry the test location's latitude, compared within 1e-6.
        assertEquals(52.3702, sent["latitude"].asDouble, 1e-6)
        // The app keeps the registration data, password included, in the session after the
        // request.
        assertEquals("secret1", session.registerData!!["password"].asString)
        // The code step names the number as + followed by the country code and the phone number.
        assertEquals(str(R.string.enter_the_code_sent_to, "+447700900123"), v<TextView>(R.id.textView5).text.toString())
        enterCode(backend.lastCode("7700900123"))
        assertSignedInDashboard()
        assertEquals("7700900123", session.auth!!.phoneNumber)
    }

    @Test
    fun b_forgotPasswordSendsCodeThenSetsTheNewPassword() {
        login(R.id.btnForgotPassword)
        // Waits until the code step shows and textView24 is enabled. That is taken as the sign
        // that the automatic code request has finished.
        waitFor("code sent") { screen() is RegisterCodeFragment && v<View>(R.id.textView24).isEnabled }
        val code = backend.lastCode("612345678")
        enterCode(code)
        waitFor("password screen") { screen() is RegisterPasswordFragment }
        // The first password submit gets a cut answer and must toast the exception. The second
        // submit has nothing planned and goes through.
        backend.cutNext("user/password/create")
        password("newpass1")
        toast("java.io.EOFException")
        password("newpass1")
        assertSignedInDashboard()
        // Destructuring takes the second password/create body, the successful retry. component2
        // throws if fewer than two were sent.
        val (_, sent) = requestsTo("user/password/create").map { it.second }
        assertEquals("newpass1", sent["newPassword"].asString)
        assertEquals(code, sent["otp"].asString)
        // After the new password, the session token must equal the one the backend last stored for
        // user 1.
        assertEquals(backend.userById(1)!!["token"].asString, session.token)
    }

    @Test
    fun c_loginWithPhoneAndPasswordThenCodeSignsIn() {
        login(R.id.btnLogin, "secret123")
        waitFor("code screen") { screen() is RegisterCodeFragment }
        assertEquals(str(R.string.enter_the_code_sent_to, "+31612345678"), v<TextView>(R.id.textView5).text.toString())
        // The token is already stored at the code step, before any code is entered.
        assertEquals(backend.userById(1)!!["token"].asString, session.token)
        enterCode(backend.lastCode("612345678"))
        assertSignedInDashboard()
        assertEquals("612345678", session.auth!!.phoneNumber)
    }

    @Test
    fun e_signInLinkSignsInOrShowsItsRefusal() {
        locateAt()
        // An unknown link code is refused with a toast, and the login screen stays in place.
        link("000000")
        toast("This sign-in link is not valid")
        assertTrue(screen() is LoginFragment)
        (URL(backend.url + "user/otp/resend").openConnection() as HttpURLConnection).run {
            doOutput = true
            outputStream.use { it.write("{\"phoneNumber\":\"612345678\"}".toByteArray()) }
            // Reading the response completes the request. Its content is not used.
            inputStream.close()
        }
        link(backend.lastCode("612345678")!!)
        assertSignedInDashboard()
        assertEquals("612345678", session.auth!!.phoneNumber)
    }

    @Test
    fun loginChecksRefusalAndBackFromTheCodeStep() {
        // Forgot password with an empty number must stop at the phone field error.
        login(R.id.btnForgotPassword, number = "")
        assertEquals(str(R.string.please_enter_a_phone_number), error(R.id.tILPhoneNumber))
        tap(R.id.btnLogin)
        // Login with an empty password shows the password field error.
        assertEquals(str(R.string.please_enter_a_password), error(R.id.tILPassword))
        type(R.id.etPhoneNumber, "612345678"); type(R.id.etPassword, "wrong1"); tap(R.id.btnLogin)
        // A wrong password leaves the login screen showing and toasts the backend's refusal.
        toast("The phone number or password is not right")
        assertTrue(screen() is LoginFragment)
        type(R.id.etPassword, "secret123"); tap(R.id.btnLogin)
        waitFor("code screen") { screen() is RegisterCodeFragment }
        flow.get().onBackPressed(); idle()
        assertTrue(screen() is LoginFragment)
        // After backing out of the code step, the session token must be empty and no resend call
        // may have been made.
        assertEquals("", session.token)
        assertTrue(requestsTo("user/otp/resend").isEmpty())
    }

    @Test
    fun d_termsLinksOpenTheirPages() {
        register()
        // Each of the three clickable spans in the terms text is tapped in turn. Each must open a
        // WebFragment with the matching title and config URL. Back returns to the step holding the
        // terms text before the next span is tried.
        val config = session.config!!
        listOf(
            R.string.terms_of_service to config.termsUrl,
            R.string.service_agreement to config.serviceAgreementUrl,
            R.string.privacy_policy to config.privacyPolicyUrl
        ).forEachIndexed { i, (title, url) ->
            val text = v<TextView>(R.id.txtTermsCondition)
            (text.text as Spanned).getSpans(0, text.length(), ClickableSpan::class.java)[i].onClick(text)
            idle()
            assertTrue(screen() is WebFragment)
            assertEquals(str(title), screen().requireArguments().getString("title"))
            assertEquals(url, screen().requireArguments().getString("url"))
            flow.get().onBackPressed(); idle()
        }
    }

    @Test
    fun phoneAndPasswordChecksShowTheirErrors() {
        // An empty country code and number must show both field errors at once.
        register("", "")
        assertEquals(str(R.string.please_enter_a_country_code), error(R.id.tILCountryCode))
        assertEquals(str(R.string.please_enter_a_phone_number), error(R.id.tILPhoneNumber))
        type(R.id.etCountryCode, "44"); type(R.id.etPhoneNumber, "7700900123"); tap(R.id.btnPhoneNext)
        password("")
        assertEquals(str(R.string.please_enter_a_password), error(R.id.tILPassword))
        assertEquals(str(R.string.please_confirm_your_password), error(R.id.tILConfirmPassword))
        // abc is under six characters, so both fields show the length error.
        password("abc")
        assertEquals(str(R.string.password_must_be_at_least_6_characters), error(R.id.tILPassword))
        assertEquals(str(R.string.password_must_be_at_least_6_characters), error(R.id.tILConfirmPassword))
        // With mismatched passwords the password field clears its error and only the confirmation
        // is flagged.
        password("secret1", "secret2")
        assertNull(error(R.id.tILPassword))
        assertEquals(str(R.string.the_passwords_must_match), error(R.id.tILConfirmPassword))
        // With terms unticked, a dialog asks for agreement. None of the attempts in this test may
        // reach user/register.
        password("secret1", terms = false)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(str(R.string.please_agree_to_the_terms_of_service_and_privacy_policy_to_proceed),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue(requestsTo("user/register").isEmpty())
    }

    @Test
    fun failedOrRefusedRegistrationShowsTheErrorAndAllowsRetry() {
        // Uses the number the login tests sign in with. After two planned failures, the third
        // attempt gets the refusal for an already registered number and stays on the password
        // step.
        register("31", "612345678")
        backend.failNext("user/register")
        password("secret1")
        toast("Internal server error")
        // After a failed request the submit control must be enabled again so the user can retry.
        assertTrue(v<View>(R.id.imageView3).isEnabled)
        backend.cutNext("user/register")
        password("secret1")
        toast("java.io.EOFException")
        password("secret1")
        toast("This phone number is already registered")
        assertTrue(screen() is RegisterPasswordFragment)
    }

    @Test
    fun automaticSendIsSilentResendAndWrongCodeShowMessages() {
        login(R.id.btnForgotPassword)
        waitFor("code sent") { screen() is RegisterCodeFragment && v<View>(R.id.textView24).isEnabled }
        // The code sent on entering the step must not show a toast. Only the manual resend below
        // does.
        assertNull(ShadowToast.getTextOfLatestToast())
        tap(R.id.textView24)
        toast("A new verification code has been sent to +31612345678")
        enterCode("")
        assertEquals(str(R.string.please_enter_a_verification_code), error(R.id.tILPassword))
        // A wrong code toasts the refusal and leaves both submit and resend enabled.
        enterCode("wrong")
        toast("The verification code is not valid")
        assertTrue(v<View>(R.id.imageView3).isEnabled && v<View>(R.id.textView24).isEnabled)
    }
}
