// Stand-in screen for the Veriff identity-verification flow (the real SDK is not served here and
// talks to Veriff's servers). It finishes at once with a result intent holding the status:
// CANCELED unless a test's own call has set nextStatus (used once). Declared in the manifest.
package com.veriff

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class VeriffActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val status = nextStatus
        nextStatus = VeriffResult.Status.CANCELED
        val data = Intent()
            .putExtra(VeriffResult.EXTRA_STATUS, status.name)
            .putExtra(VeriffSdk.EXTRA_SESSION_URL, intent.getStringExtra(VeriffSdk.EXTRA_SESSION_URL))
        setResult(if (status == VeriffResult.Status.DONE) RESULT_OK else RESULT_CANCELED, data)
        finish()
    }

    companion object {
        /** Status the next verification ends with (tests only). */
        @JvmStatic
        var nextStatus: VeriffResult.Status = VeriffResult.Status.CANCELED
    }
}
