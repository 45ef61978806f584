/*
 * Handles a state dialog choice after a restore error: on Retry the helper's view model syncs with
 * the tryCount fixed at construction, so each dialog instance retries with its own count; other
 * choices do nothing.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory

internal class RestoreErrorCaseHandler(
    private val helper: MembershipActivityLiveDataHelperImpl<*>,
    private val tryCount: Int
) :
    (StateDialogFactory.Case) -> Unit {
    override fun invoke(case: StateDialogFactory.Case) {
        when (case) {
            StateDialogFactory.Case.Retry -> {
                helper.viewModel.sync(tryCount)
            }

            else -> {}
        }
    }
}
