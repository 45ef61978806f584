/*
 * Handles the unpurchasable dialog's choice: on Login it asks the helper's view model to log in
 * from the helper's activity, passing the Login request code. Other choices are ignored.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogFactory
import kr.co.sysavan.pinkfongid.membership.util.RequestCode

internal class UnPurchasableCaseHandler(private val helper: MembershipActivityLiveDataHelperImpl<*>) :
    (UnPurchasableDialogFactory.Case) -> Unit {
    override fun invoke(case: UnPurchasableDialogFactory.Case) {
        when (case) {
            UnPurchasableDialogFactory.Case.Login -> {
                helper.viewModel.login(helper.activity, RequestCode.Login.code)
            }

            else -> {}
        }
    }
}
