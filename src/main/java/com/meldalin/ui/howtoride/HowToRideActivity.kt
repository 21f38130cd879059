/*
 * Loads the URL from the session config into a WebView with JavaScript enabled.
 */
package com.meldalin.ui.howtoride

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.meldalin.R
import com.meldalin.sdk.utils.Session
import org.koin.android.ext.android.inject

/**
 * Shows the config's how-to-ride page in a WebView.
 */
class HowToRideActivity : AppCompatActivity() {

    private val session: Session by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screens_web_only)
        val webView: WebView = findViewById(R.id.webOnlyView)
        webView.settings.javaScriptEnabled = true
        // Keeps link navigation inside this WebView instead of handing it to a browser.
        webView.webViewClient = WebViewClient()
        val url = session.config?.howToRideUrl
        // A null or empty URL leaves the page blank.
        if (!url.isNullOrEmpty()) {
            webView.loadUrl(url)
        }
    }
}
