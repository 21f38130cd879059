// Stand-in for com.veriff.VeriffConfiguration of the Veriff identity-verification SDK (not served
// here).
package com.veriff

class VeriffConfiguration private constructor(val branding: VeriffBranding?) {
    class Builder {
        private var branding: VeriffBranding? = null

        fun branding(branding: VeriffBranding?): Builder = apply { this.branding = branding }

        fun build(): VeriffConfiguration = VeriffConfiguration(branding)
    }
}
