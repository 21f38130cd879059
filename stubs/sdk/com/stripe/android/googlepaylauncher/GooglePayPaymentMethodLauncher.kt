// Stand-in for com.stripe.android.googlepaylauncher.GooglePayPaymentMethodLauncher of the Stripe
// Android SDK. The real SDK is not served here and Google Pay needs Google Play services, which no
// machine here has. Like the real launcher on such a device it reports "not ready" and every
// payment ends Canceled - unless a test's own call sets isGooglePayReady / nextResult first.
package com.stripe.android.googlepaylauncher

import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.stripe.android.model.PaymentMethod

class GooglePayPaymentMethodLauncher(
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
        data class Completed(val paymentMethod: PaymentMethod) : Result()
        object Canceled : Result()
        data class Failed(val error: Throwable, val errorCode: Int = 0) : Result()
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
     * Asks Google Pay for a card worth amount (smallest currency unit) in currencyCode. The
     * result arrives later on the main thread: the result a test has set in nextResult (used
     * once), else Canceled.
     */
    fun present(currencyCode: String, amount: Int) {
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

        /** The result of the next present (tests only); null means Canceled. */
        @JvmStatic
        var nextResult: Result? = null
    }
}
