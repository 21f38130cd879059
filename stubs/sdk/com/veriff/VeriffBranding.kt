// Stand-in for com.veriff.VeriffBranding of the Veriff identity-verification SDK (not served
// here). Keeps the colours and icons the app sets; the stand-in screen does not draw them.
package com.veriff

class VeriffBranding private constructor(
    val themeColor: Int?,
    val toolbarIcon: Int?,
    val notificationIcon: Int?
) {
    class Builder {
        private var themeColor: Int? = null
        private var toolbarIcon: Int? = null
        private var notificationIcon: Int? = null

        fun themeColor(color: Int): Builder = apply { themeColor = color }

        fun toolbarIcon(drawableRes: Int): Builder = apply { toolbarIcon = drawableRes }

        fun notificationIcon(drawableRes: Int): Builder = apply { notificationIcon = drawableRes }

        fun build(): VeriffBranding = VeriffBranding(themeColor, toolbarIcon, notificationIcon)
    }
}
