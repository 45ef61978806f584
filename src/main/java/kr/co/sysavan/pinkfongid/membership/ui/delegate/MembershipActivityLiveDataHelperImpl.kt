/*
 * Binds a ProductViewModel's LiveData streams to a FragmentActivity. Plain messages and string
 * resources become toasts, and retry exhaustion opens a RetryOver state dialog. The error,
 * restore-error and dialog streams go to observer objects built with this helper. The dialog
 * handlers in this package call back into handlePurchase and handlePurchaseWithLogin and reach
 * activity and viewModel directly, which is why both are internal. Every observation uses the
 * activity as lifecycle owner, so it stops when the activity is destroyed.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import androidx.fragment.app.FragmentActivity
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.ui.dialog.StateDialogFactory
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

internal class MembershipActivityLiveDataHelperImpl<T : Product>(
    internal val activity: FragmentActivity,
    internal val viewModel: ProductViewModel<T>
) : MembershipActivityLiveDataHelper {
    override fun observeMessage() =
        viewModel.message.observe(activity) { message ->
            activity.toast(message)
        }

    override fun observeResMessage() =
        viewModel.resMessage.observe(activity) { resId ->
            activity.toast(resId)
        }

    override fun observeRestoreError() =
        viewModel.restoreError.observe(activity, RestoreErrorObserver(this))

    override fun observeRetry() =
        viewModel.retryOver.observe(activity) {
            StateDialogFactory.show(StateDialogFactory.Params(activity, State.RetryOver))
        }

    override fun observeError() = viewModel.error.observe(activity, ErrorObserver(this))

    override fun observePurchasableDialog() =
        viewModel.purchasableDialog.observe(activity, PurchasableObserver(this))

    override fun observeUnPurchasableDialog() =
        viewModel.unPurchasableDialog.observe(activity, UnPurchasableObserver(this))

    /**
     * A null product is rejected with a toast. Test builds under MembershipManager.isTest show a
     * fixed debug text, and other builds show the localized unknown-error string. Otherwise it
     * builds a market-specific request for Google Play or Amazon and shows the same error if that
     * factory returns null. The purchase itself is only issued from the lambda handed to KidsLock,
     * so viewModel.purchase runs only when KidsLock invokes it.
     */
    internal fun handlePurchase(product: Product?) {
        if (product == null) {
            activity.toast(
                if (MembershipManager.isTest) {
                    "Product Null When Purchase"
                } else {
                    activity.getString(R.string.membership_unknown_error)
                }
            )
            return
        }

        val purchaseRequest = when (Market.current) {
            Market.GOOGLE_PLAY -> {
                PurchaseRequest.Google.create(activity, product)
            }

            Market.AMAZON -> {
                PurchaseRequest.Amazon.create(product)
            }

            else -> TODO()
        }

        if (purchaseRequest == null) {
            activity.toast(R.string.membership_unknown_error)
            return
        }

        KidsLock(activity, { viewModel.purchase(purchaseRequest) }).show()
    }

    internal fun handlePurchaseWithLogin(product: Product?) {
        if (product == null) {
            activity.toast(
                if (MembershipManager.isTest) {
                    "Product Null When Purchase"
                } else {
                    activity.getString(R.string.membership_unknown_error)
                }
            )
            return
        }

        viewModel.loginAndPurchase(product)
    }
}
