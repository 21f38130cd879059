// Stand-in for com.veriff.VeriffSdk of the Veriff identity-verification SDK. The real SDK is not
// served here and its flow talks to Veriff's servers, which no run may call. The launch intent
// opens VeriffActivity, a stand-in screen that at once returns a result (CANCELED unless a test
// sets VeriffActivity.nextStatus).
package com.veriff

import android.app.Activity
import android.content.Intent

object VeriffSdk {
    const val EXTRA_SESSION_URL = "com.veriff.SESSION_URL"

    @JvmStatic
    fun createLaunchIntent(
        activity: Activity,
        sessionUrl: String,
        configuration: VeriffConfiguration
    ): Intent = Intent(activity, VeriffActivity::class.java)
        .putExtra(EXTRA_SESSION_URL, sessionUrl)
}
