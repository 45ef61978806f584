/*
 * Rebuilds a vertical list of text views from scratch on every setNotices call. Each notice adds
 * two children, a bold title and then its description, so n notices give 2n views.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import kr.co.sysavan.pinkfongid.membership.data.Notice

/**
 * Lists each notice as a bold title over its description; a missing or empty list shows
 * Notice.makeDefault.
 */
class NoticeArea @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        orientation = VERTICAL
    }

    fun setNotices(notices: List<Notice>?) {
        // Clearing first keeps repeated calls from stacking the old notices above the new ones.
        removeAllViews()
        val shown = if (notices.isNullOrEmpty()) Notice.makeDefault(context) else notices
        shown.forEach { notice ->
            addView(AppCompatTextView(context).apply {
                text = notice.title
                // Passing the view's current typeface keeps its family and only adds bold.
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(AppCompatTextView(context).apply { text = notice.description })
        }
    }
}
