package com.meldalin.ui.checkout

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.meldalin.R

/**
 * Opens the "checkoutRedirectLink" extra in a WebView. A redirect to a URL containing "success"
 * finishes with RESULT_OK, one containing "fail" or "cancel" with RESULT_CANCELED; back returns
 * RESULT_CANCELED.
 */
class AddCheckoutPaymentActivity : AppCompatActivity() {

    private var checkoutRedirectLink: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screens_web_only)
        checkoutRedirectLink = intent.getStringExtra("checkoutRedirectLink")
        val webView: WebView = findViewById(R.id.webOnlyView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                request?.url?.let { onUrl(it.toString()) }
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                url?.let { onUrl(it) }
            }
        }
        checkoutRedirectLink?.let { webView.loadUrl(it) }
    }

    /** Called for each URL the WebView goes to; the link it was opened with is not a result. */
    fun onUrl(url: String) {
        if (isFinishing || url == checkoutRedirectLink) {
            return
        }
        if (url.contains("success", ignoreCase = true)) {
            setResult(RESULT_OK)
            finish()
        } else if (url.contains("fail", ignoreCase = true) || url.contains("cancel", ignoreCase = true)) {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }
}
