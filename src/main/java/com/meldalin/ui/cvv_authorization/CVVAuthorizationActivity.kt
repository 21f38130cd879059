/*
 * Validates the typed CVV and then takes one of two paths, depending on the "type" extra. The
 * plain path returns at once. The deposit path builds a JSON body and sends it through
 * userAddDeposit in lifecycleScope, then decides by the response code. The service and the session
 * come from Koin injection.
 */
package com.meldalin.ui.cvv_authorization

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonObject
import com.meldalin.R
import com.meldalin.sdk.api.service.MeldalinService
import com.meldalin.sdk.extensions.Result
import com.meldalin.sdk.utils.Session
import com.meldalin.ui.main.userAddDeposit
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Asks for the card's CVV. Confirm with 3 or 4 digits returns RESULT_OK with "cvv" and the extras
 * it received; back returns RESULT_CANCELED. For a deposit (extra "type" = 0) the Checkout
 * payment is made here with the CVV first, and only an accepted one returns RESULT_OK; a refusal
 * shows the backend's message and the screen stays.
 */
class CVVAuthorizationActivity : AppCompatActivity() {

    private val meldalinService: MeldalinService by inject()
    private val session: Session by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screens_cvv)
        val cvvInput: EditText = findViewById(R.id.cvvInput)
        val confirm: Button = findViewById(R.id.cvvConfirm)
        confirm.setOnClickListener {
            val cvv = cvvInput.text.toString().trim()
            // The value is trimmed first. "123" and "1234" pass, while "12" and "12a" fail and set
            // the field error.
            if (cvv.length !in 3..4 || !cvv.all { it.isDigit() }) {
                cvvInput.error = getString(R.string.screens_invalid_cvv)
                return@setOnClickListener
            }
            // Copies every incoming extra, so the caller gets its own extras back together with
            // "cvv".
            val result = Intent().putExtras(intent).putExtra("cvv", cvv)
            // A missing "type" reads as -1, so only an explicit 0 takes the deposit path.
            if (intent.getIntExtra("type", -1) != 0) {
                setResult(RESULT_OK, result)
                finish()
                return@setOnClickListener
            }
            val json = JsonObject()
            json.addProperty("isCheckoutPayment", true)
            json.addProperty("checkoutSourceId", intent.getStringExtra("checkoutSourceId"))
            json.addProperty("cvv", cvv)
            // Disabled so that a second tap cannot send another payment while the request runs. It
            // is enabled again once the call returns.
            confirm.isEnabled = false
            lifecycleScope.launch {
                val answer = meldalinService.userAddDeposit(json, session)
                confirm.isEnabled = true
                val show = { message: String -> Toast.makeText(this@CVVAuthorizationActivity, message, Toast.LENGTH_LONG).show() }
                when {
                    // A Success whose code is not 200 counts as a refusal. The next branch shows
                    // its message and keeps the screen open.
                    answer is Result.Success && answer.data.code == 200 -> {
                        setResult(RESULT_OK, result)
                        finish()
                    }
                    answer is Result.Success -> show(answer.data.message)
                    // Uses the exception's toString when its message is null.
                    answer is Result.Failure -> show(answer.exception.message ?: answer.exception.toString())
                }
            }
        }
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }
}
