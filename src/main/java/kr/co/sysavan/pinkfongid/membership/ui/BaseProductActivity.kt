package kr.co.sysavan.pinkfongid.membership.ui

import android.content.pm.ActivityInfo
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of both product pages: sets [layoutId] as content view and fixes the orientation from the
 * boolean "screen_orientation" extra that MembershipManager.startMembershipPage puts
 * (true: portrait, false or absent: landscape, as Config defaults to not vertical).
 */
abstract class BaseProductActivity : AppCompatActivity() {

    abstract val layoutId: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The caller's extra decides the orientation. It is set before setContentView inflates the
        // layout.
        requestedOrientation = if (intent.getBooleanExtra(SCREEN_ORIENTATION, false)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        setContentView(layoutId)
    }

    /**
     * Acts on the activity passed in, not necessarily this one. It does nothing when that activity
     * has no support action bar.
     */
    fun visibleActionBar(visible: Boolean, activity: AppCompatActivity) {
        activity.supportActionBar?.run { if (visible) show() else hide() }
    }

    companion object {
        private const val SCREEN_ORIENTATION = "screen_orientation"
    }
}
