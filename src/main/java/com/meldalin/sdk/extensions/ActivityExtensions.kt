package com.meldalin.sdk.extensions

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Starts [cls] with the extra "from" = [from] and every entry of [bundle].
 */
fun Activity.openActivity(cls: Class<*>, from: String, bundle: Bundle) {
    val intent = Intent(this, cls)
    intent.putExtra("from", from)
    intent.putExtras(bundle)
    startActivity(intent)
}
