package com.meldalin.ui.cvv_authorization

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.meldalin.R

/**
 * Asks for the card's CVV. Confirm with 3 or 4 digits returns RESULT_OK with "cvv" and the extras
 * it received; back returns RESULT_CANCELED.
 */
class CVVAuthorizationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screens_cvv)
        val isCheckoutPayment = intent.getBooleanExtra("isCheckoutPayment", false)
        val checkoutSourceId = intent.getStringExtra("checkoutSourceId")
        val type = intent.getIntExtra("type", 0)
        val purchaseType = intent.getStringExtra("purchaseType")
        val promoCode = intent.getStringExtra("promoCode")
        val navigationScreen = intent.getStringExtra("navigationScreen")
        val cvvInput: EditText = findViewById(R.id.cvvInput)
        val confirm: Button = findViewById(R.id.cvvConfirm)
        confirm.setOnClickListener {
            val cvv = cvvInput.text.toString().trim()
            if (cvv.length !in 3..4 || !cvv.all { it.isDigit() }) {
                cvvInput.error = getString(R.string.screens_invalid_cvv)
                return@setOnClickListener
            }
            val data = Intent()
            data.putExtra("cvv", cvv)
            data.putExtra("isCheckoutPayment", isCheckoutPayment)
            data.putExtra("checkoutSourceId", checkoutSourceId)
            data.putExtra("type", type)
            data.putExtra("purchaseType", purchaseType)
            data.putExtra("promoCode", promoCode)
            data.putExtra("navigationScreen", navigationScreen)
            setResult(RESULT_OK, data)
            finish()
        }
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }
}
