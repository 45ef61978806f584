/*
 * Routes a purchasable dialog's result to the helper. Purchase goes to handlePurchase, and
 * LoginWhenPurchase goes to handlePurchaseWithLogin, which calls viewModel.loginAndPurchase. Any
 * other case is ignored, and the helper does the null check on the product.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import kr.co.sysavan.pinkfongid.membership.ui.dialog.PurchasableDialogFactory

internal class PurchasableDataHandler(private val helper: MembershipActivityLiveDataHelperImpl<*>) :
    (PurchasableDialogFactory.ReturnData) -> Unit {
    override fun invoke(returnData: PurchasableDialogFactory.ReturnData) {
        when (returnData.case) {
            PurchasableDialogFactory.Case.Purchase -> {
                helper.handlePurchase(returnData.product)
            }

            PurchasableDialogFactory.Case.LoginWhenPurchase -> {
                helper.handlePurchaseWithLogin(returnData.product)
            }

            else -> {}
        }
    }
}
