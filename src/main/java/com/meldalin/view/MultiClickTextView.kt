package com.meldalin.view

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.meldalin.R
import com.meldalin.sdk.extensions.toColorOrNull

/**
 * A text made of a plain lead-in followed by link labels ("I agree to the Terms of Service,
 * Service Agreement and Privacy Policy"). Each label is a link in the link colour; tapping it
 * reports the label to [OnGoNavigator.onPrivacyPolicy].
 */
class MultiClickTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * [text] is shown as it is; [firstLink] (left out when null) and [secondLink] follow it as
     * links.
     */
    fun setOnClick(
        navigator: OnGoNavigator,
        text: String,
        firstLink: String?,
        secondLink: String,
        linkLabelColor: String?
    ) {
        showLinks(navigator, text, listOfNotNull(firstLink, secondLink), linkLabelColor)
    }

    /**
     * [intro] is shown as it is; [termsOfService], [serviceAgreement], [privacyPolicy] and
     * [brandTerms] follow it as links, the nullable ones left out when null.
     */
    fun setOnClick(
        navigator: OnGoNavigator,
        intro: String,
        termsOfService: String,
        serviceAgreement: String?,
        privacyPolicy: String,
        brandTerms: String?,
        linkLabelColor: String?
    ) {
        showLinks(
            navigator,
            intro,
            listOfNotNull(termsOfService, serviceAgreement, privacyPolicy, brandTerms),
            linkLabelColor
        )
    }

    private fun showLinks(
        navigator: OnGoNavigator,
        intro: String,
        labels: List<String>,
        linkLabelColor: String?
    ) {
        val color = linkLabelColor.toColorOrNull() ?: Color.parseColor(DEFAULT_LINK_COLOR)
        val andWord = context.getString(R.string.multi_click_and)
        val builder = SpannableStringBuilder(intro)
        labels.forEachIndexed { index, label ->
            builder.append(
                when {
                    index == 0 -> if (intro.isEmpty()) "" else " "
                    index == labels.size - 1 -> " $andWord "
                    else -> ", "
                }
            )
            val start = builder.length
            builder.append(label)
            builder.setSpan(
                LabelSpan(label, color, navigator),
                start,
                builder.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        text = builder
        movementMethod = LinkMovementMethod.getInstance()
        highlightColor = Color.TRANSPARENT
    }


    private class LabelSpan(
        private val label: String,
        private val color: Int,
        private val navigator: OnGoNavigator
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            navigator.onPrivacyPolicy(label)
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = color
            ds.isUnderlineText = true
        }
    }

    interface OnGoNavigator {
        fun onPrivacyPolicy(label: String)
    }

    companion object {
        const val DEFAULT_LINK_COLOR = "#0645AD"
    }
}
