/*
 * Turns a request State into an error dialog or a toast and reports the user's choice through an
 * optional callback. show maps each state to one of four non-cancelable immersive dialogs, or to a
 * toast for UnknownError. The dialog buttons pass a Case of Confirm, Cancel or Retry to the
 * callback when one is given.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

object StateDialogFactory : DialogFactory<StateDialogFactory.Params> {
    override fun show(params: Params) {
        // Test builds toast the raw state first, so the state is shown even when a dialog follows.
        if (MembershipManager.isTest) {
            toast(params.context, params.state.toString())
        }
        when (params.state) {
            State.RetryOver -> createRetryOverDialog(params)
            State.NotConnectedToInternet -> createUnknownHostDialog(params)
            // All four of these HTTP and server failures share one dialog that offers a retry.
            State.ServerError, State.HttpBadRequest,
            State.HttpRequestUnauthorized, State.HttpRequestTimeout -> {
                createServerErrorDialog(params)
            }
            // Shows only a toast and no dialog, so the callback is never invoked for this state.
            State.UnknownError -> {
                toast(
                    params.context,
                    if (MembershipManager.isTest) {
                        "State dialog error. ${params.state}"
                    } else
                        getString(
                            params.context,
                            R.string.membership_http_server_error
                        )
                )
            }
            else -> {
                // Every state not listed above ends up here and gets the generic error dialog with
                // Close and Retry.
                createEtcErrorDialog(params)
            }
        }
    }

    /**
     * Close reports Cancel and Retry reports Retry. With a null callback the ?. call skips it, and
     * the button only dismisses the dialog.
     */
    private fun createServerErrorDialog(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_http_server_error)
            .setNegativeButton(R.string.membership_close) { _, _ ->
                params.callback?.invoke(Case.Cancel)
            }
            .setPositiveButton(R.string.membership_retry) { _, _ ->
                params.callback?.invoke(Case.Retry)
            }
            .setCancelable(false)
            .create()
        dialog.showAndHideSystemUI()
    }

    /**
     * Has a single button, the negative one, which reports Confirm, so the caller cannot get Retry
     * from this dialog.
     */
    private fun createUnknownHostDialog(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_unknown_host)
            .setNegativeButton(R.string.membership_confirm) { _, _ ->
                params.callback?.invoke(Case.Confirm)
            }
            .setCancelable(false)
            .create()
        dialog.showAndHideSystemUI()
    }

    /**
     * Same single Confirm button as the unknown-host dialog, shown for State.RetryOver.
     */
    private fun createRetryOverDialog(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_http_retry_over)
            .setNegativeButton(R.string.membership_confirm) { _, _ ->
                params.callback?.invoke(Case.Confirm)
            }
            .setCancelable(false)
            .create()
        dialog.showAndHideSystemUI()
    }

    private fun createEtcErrorDialog(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.membership_unknown_error)
            .setNegativeButton(R.string.membership_close) { _, _ ->
                params.callback?.invoke(Case.Cancel)
            }
            .setPositiveButton(R.string.membership_retry) { _, _ ->
                params.callback?.invoke(Case.Retry)
            }
            .setCancelable(false)
            .create()
        dialog.showAndHideSystemUI()
    }

    enum class Case {
        Confirm, Cancel, Retry
    }

    /**
     * callback defaults to null, so a caller can show a dialog without handling its buttons.
     */
    data class Params(
        override val context: Context,
        val state: State,
        val callback: ((Case) -> Unit)? = null
    ) : DialogFactory.Params
}
