/*
 * Reacts to a choice made in a state dialog: on Retry it makes the helper's view model call sync
 * with 1, and any other case does nothing.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory

internal class ErrorCaseHandler(private val helper: MembershipActivityLiveDataHelperImpl<*>) :
    (StateDialogFactory.Case) -> Unit {
    override fun invoke(case: StateDialogFactory.Case) {
        when (case) {
            StateDialogFactory.Case.Retry -> {
                helper.viewModel.sync(1)
            }

            else -> {}
        }
    }
}
