package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context

/**
 * Builds and shows one kind of dialog from its params.
 */
interface DialogFactory<P : DialogFactory.Params> {
    fun show(params: P)

    interface Params {
        // Every factory needs a context to build its dialog.
        val context: Context
    }
}
