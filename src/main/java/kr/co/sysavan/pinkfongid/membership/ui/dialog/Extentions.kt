/*
 * Shows an AlertDialog with the system bars hidden, applying a shared immersive flag set to the
 * dialog's decor view before the dialog becomes visible.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog

internal fun AlertDialog.showAndHideSystemUI() {
    // run returns the Unit from clearFlags, which is not null, so the elvis fallback to a plain
    // show() runs only when the dialog has no window.
    window?.run {
        // Show the window unfocusable so the immersive flags are kept, then restore focus
        this.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        this.decorView.systemUiVisibility = uiFlags
        show()
        this.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    } ?: this.show()
}

const val uiFlags: Int = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
        View.SYSTEM_UI_FLAG_FULLSCREEN or
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
