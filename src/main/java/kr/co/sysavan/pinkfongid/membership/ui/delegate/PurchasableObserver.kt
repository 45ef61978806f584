package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.lifecycle.Observer

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.dialog.PurchasableDialogFactory

/**
 * Shows the purchasable (warning) dialog for the product; its answer goes to PurchasableDataHandler.
 */
internal class PurchasableObserver(private val helper: MembershipActivityLiveDataHelperImpl<*>) : Observer<Product> {
    override fun onChanged(product: Product?) {
        // A null product shows nothing.
        product ?: return
        // A new PurchasableDataHandler is made per product, so the answer applies only to this
        // product.
        PurchasableDialogFactory.show(
            PurchasableDialogFactory.Params(helper.activity, product, PurchasableDataHandler(helper))
        )
    }
}
