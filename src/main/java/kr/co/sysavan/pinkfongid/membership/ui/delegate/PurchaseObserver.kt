package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModelImpl as InteractiveViewModel
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductViewModelImpl as PtvViewModel

/**
 * Buys a product the case handler found possible, the way the purchasable dialog's Purchase button
 * does: MembershipActivityLiveDataHelperImpl.handlePurchase (market request, kids lock, purchase)
 * on the view model the fragment's activity created for this product kind.
 */
internal class PurchaseObserver(private val fragment: Fragment) : Observer<Product> {
    override fun onChanged(product: Product?) {
        product ?: return
        val activity = fragment.requireActivity()
        // Scoped to the activity, so get() returns the view model the activity already holds
        // instead of a new one for the fragment.
        val provider = ViewModelProvider(activity)
        // The when over the sealed Product is an expression, so it must be exhaustive. A new
        // subtype fails to compile here until it is handled.
        when (product) {
            is Product.Ptv -> MembershipActivityLiveDataHelperImpl(activity, provider.get(PtvViewModel::class.java))
            is Product.Interactive -> MembershipActivityLiveDataHelperImpl(activity, provider.get(InteractiveViewModel::class.java))
        }.handlePurchase(product)
    }
}
