// Stand-in for com.stripe.android.googlepaylauncher.GooglePayLauncher of the Stripe Android SDK.
// The real SDK is not served here and Google Pay needs Google Play services, which no machine here
// has. Like the real launcher on such a device it reports "not ready" and every payment ends
// Canceled - unless a test's own call sets isGooglePayReady / nextResult first.
package com.stripe.android.googlepaylauncher

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment

class GooglePayLauncher(
    private val fragment: Fragment,
    val config: Config,
    private val readyCallback: (Boolean) -> Unit,
    private val resultCallback: (Result) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private var isReady = false

    data class Config(
        val environment: GooglePayEnvironment,
        val merchantCountryCode: String,
        val merchantName: String
    )

    sealed class Result {
        object Completed : Result()
        object Canceled : Result()
        data class Failed(val error: Throwable) : Result()
    }

    init {
        // The real launcher asks Google Pay whether it can pay and answers on the main thread.
        val ready = isGooglePayReady
        handler.post {
            isReady = ready
            readyCallback(ready)
        }
    }

    /**
     * Pays the PaymentIntent behind clientSecret. The result arrives later on the main thread:
     * the result a test has set in nextResult (used once), else Canceled.
     */
    fun presentForPaymentIntent(clientSecret: String) {
        check(isReady) {
            "present() may only be called when Google Pay is available on this device."
        }
        val result = nextResult ?: Result.Canceled
        nextResult = null
        handler.post { resultCallback(result) }
    }

    companion object {
        /** What the ready check answers for launchers created from now on (tests only). */
        @JvmStatic
        var isGooglePayReady: Boolean = false

        /** The result of the next presentForPaymentIntent (tests only); null means Canceled. */
        @JvmStatic
        var nextResult: Result? = null
    }
}
