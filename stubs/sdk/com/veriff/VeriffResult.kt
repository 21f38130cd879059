// Stand-in for com.veriff.VeriffResult of the Veriff identity-verification SDK (not served here):
// the outcome the stand-in VeriffActivity returns.
package com.veriff

import android.content.Intent

class VeriffResult(val status: Status, val sessionUrl: String?) {

    enum class Status {
        DONE,
        CANCELED,
        ERROR
    }

    companion object {
        const val EXTRA_STATUS = "com.veriff.RESULT_STATUS"

        /** A missing intent or status counts as CANCELED (the user left the flow). */
        @JvmStatic
        fun fromResultIntent(intent: Intent?): VeriffResult? {
            val name = intent?.getStringExtra(EXTRA_STATUS)
            val status = Status.values().firstOrNull { it.name == name } ?: Status.CANCELED
            return VeriffResult(status, intent?.getStringExtra(VeriffSdk.EXTRA_SESSION_URL))
        }
    }
}
