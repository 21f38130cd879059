package com.meldalin.ui.web

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.meldalin.R
import com.meldalin.ui.wallet.WalletFragment

/**
 * Shows the "title" argument in a header and loads the "url" argument in a WebView. The third-party
 * payment page reports success by redirecting to a URL containing "ThirdPartyPaymentSuccess": that
 * sets WalletFragment.isThirdPartyPaymentSuccess and goes back.
 */
class WebFragment : Fragment() {

    private var isPaymentReported = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.screens_web, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title: TextView = view.findViewById(R.id.webTitle)
        title.text = arguments?.getString("title") ?: ""
        val webView: WebView = view.findViewById(R.id.webView)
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
        arguments?.getString("url")?.let { webView.loadUrl(it) }
    }

    /** Called for each URL the WebView goes to. */
    fun onUrl(url: String) {
        if (!isPaymentReported && isAdded && url.contains("ThirdPartyPaymentSuccess")) {
            isPaymentReported = true
            WalletFragment.isThirdPartyPaymentSuccess = "ThirdPartyPaymentSuccess"
            findNavController().popBackStack()
        }
    }
}
