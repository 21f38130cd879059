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
        val cvvInput: EditText = findViewById(R.id.cvvInput)
        val confirm: Button = findViewById(R.id.cvvConfirm)
        confirm.setOnClickListener {
            val cvv = cvvInput.text.toString().trim()
            if (cvv.length !in 3..4 || !cvv.all { it.isDigit() }) {
                cvvInput.error = getString(R.string.screens_invalid_cvv)
                return@setOnClickListener
            }
            setResult(RESULT_OK, Intent().putExtras(intent).putExtra("cvv", cvv))
            finish()
        }
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }
}
