/*
 * Handles each emitted product by showing the unpurchasable dialog on the helper's activity. A new
 * UnPurchasableCaseHandler is built for every emission, all over the same helper.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.lifecycle.Observer

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.dialog.UnPurchasableDialogFactory

/**
 * Shows the unpurchasable dialog for the product; its answer goes to UnPurchasableCaseHandler.
 */
internal class UnPurchasableObserver(private val helper: MembershipActivityLiveDataHelperImpl<*>) : Observer<Product> {
    override fun onChanged(product: Product?) {
        // LiveData may deliver null, and a null product shows nothing.
        product ?: return
        UnPurchasableDialogFactory.show(
            UnPurchasableDialogFactory.Params(helper.activity, product, UnPurchasableCaseHandler(helper))
        )
    }
}
