// Stand-in for com.stripe.android.googlepaylauncher.GooglePayEnvironment of the Stripe Android SDK.
// The real SDK is not served here (and Google Pay needs Google Play services); same names.
package com.stripe.android.googlepaylauncher

enum class GooglePayEnvironment {
    Production,
    Test
}
