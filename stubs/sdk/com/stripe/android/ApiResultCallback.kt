// Stand-in for com.stripe.android.ApiResultCallback of the Stripe Android SDK (not served here).
package com.stripe.android

interface ApiResultCallback<in ResultType> {
    fun onSuccess(result: ResultType)
    fun onError(e: Exception)
}
