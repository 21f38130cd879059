package com.meldalin.sdk.extensions

import android.app.Activity
import android.os.Bundle

fun openActivity(activity: Activity, cls: Class<*>, from: String, bundle: Bundle) {
    activity.openActivity(cls, from, bundle)
}
