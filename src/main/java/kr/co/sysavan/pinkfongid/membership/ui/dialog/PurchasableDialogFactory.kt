/*
 * Picks and shows a purchase confirmation dialog for a product, based on its subtype and purchase
 * status, and reports the user's choice through the caller's callback. show dispatches on the
 * product subtype to handlePtv or handleInteractive. Each handler tests status predicates in a
 * fixed order and builds the dialog for the first one that matches. Every dialog is non-cancelable
 * and shown in immersive mode, and its buttons wrap the outcome in ReturnData. When no predicate
 * matches, a toast is shown instead and the callback is never invoked.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

object PurchasableDialogFactory : DialogFactory<PurchasableDialogFactory.Params> {
    override fun show(params: Params) {
        // Dispatches on the runtime type, and each handler then re-checks that type with require.
        when (params.product) {
            is Product.Ptv -> handlePtv(params)
            is Product.Interactive -> handleInteractive(params)
        }
    }

    private fun handlePtv(params: Params) {
        // Lets the compiler treat params.product as Ptv below. It throws IllegalArgumentException
        // if reached with another type, which the dispatch in show prevents.
        require(params.product is Product.Ptv)

        // Called before any branch, so it runs whether a dialog or the fallback toast follows.
        params.product.debugForPopup(params.context)

        // Branches are tested top to bottom and only the first true one shows a dialog. The first
        // two branches lead to the same multi-subscribed dialog.
        when {
            params.product.isDifferentMarket() -> {
                createMultiSubscribedDialog(params)
            }
            params.product.isMultiSubscribe() -> {
                createMultiSubscribedDialog(params)
            }
            // The positive button of this dialog returns LoginWhenPurchase rather than Purchase.
            params.product.isRequireLoginWhenPurchaseSubs() -> {
                createRequireLoginWhenPurchaseSubsDialog(params)
            }
            params.product.isSubscribedTotalSubsByCurrentPidButCanPurchase() -> {
                createSubscribedSubsButCanPurchaseDialog(params)
            }
            else -> {
                // Shows no dialog and invokes no callback, so the caller gets no ReturnData. With
                // MembershipManager.isTest the toast shows the raw purchaseStatus; otherwise it
                // shows the localized unavailable message.
                toast(
                    params.context,
                    if (MembershipManager.isTest) {
                        "구매가능 Dialog error state : ${params.product.purchaseStatus} Invalid product type!"
                    } else
                        getString(
                            params.context,
                            R.string.membership_item_unavailable
                        )
                )
            }
        }
    }

    private fun handleInteractive(params: Params) {
        // Same type guard as handlePtv, here narrowing product to Interactive.
        require(params.product is Product.Interactive)

        params.product.debugForPopup(params.context)

        // Interactive products split first on market. The different-market branch only tells NC
        // items apart from total subscriptions, while the same-market branch walks the longer
        // status list.
        if (params.product.isDifferentMarket()) {
            when {
                params.product.isNcItem() -> {
                    createSubscribedSubsButCanPurchaseDialog(params)
                }
                params.product.isTotalSubs() -> {
                    createMultiSubscribedDialog(params)
                }
                else -> {
                    toast(
                        params.context,
                        if (MembershipManager.isTest) {
                            "구매가능 Dialog error state : ${params.product.purchaseStatus} Invalid product type!"
                        } else
                            getString(
                                params.context,
                                R.string.membership_item_unavailable
                            )
                    )
                }
            }

        } else {
            // Order matters here. The subscribed-total-subs checks come before the login checks,
            // so a product matching several predicates gets the earliest dialog in this list.
            when {
                params.product.isMultiSubscribe() -> {
                    createMultiSubscribedDialog(params)
                }
                params.product.isSubscribedTotalSubsButCanPurchase() -> {
                    createSubscribedSubsButCanPurchaseDialog(params)
                }
                params.product.isSubscribedTotalSubsByOtherPidButCanPurchase() -> {
                    createSubscribedSubsByOtherPidButCanPurchaseDialog(params)
                }
                params.product.isRequireLoginWhenPurchaseSubs() -> {
                    createRequireLoginWhenPurchaseSubsDialog(params)
                }
                // Like the previous branch, this dialog's positive button offers login and returns
                // LoginWhenPurchase with the product.
                params.product.isUnSubscribedSubsRequireLogin() -> {
                    createUnSubscribedRequireLogin(params)
                }
                params.product.isPurchasedNcItemByOtherPidButCanPurchase() -> {
                    createPurchasedNcItemByOtherPidButCanPurchase(params)
                }

                else -> {
                    // Same fallback as the other handlers, but the test message omits the
                    // invalid-type suffix.
                    toast(
                        params.context,
                        if (MembershipManager.isTest) {
                            "구매가능 Dialog error state : ${params.product.purchaseStatus}"
                        } else
                            getString(
                                params.context,
                                R.string.membership_item_unavailable
                            )
                    )
                }
            }
        }
    }

    /**
     * Unlike the other builders, this one passes the product in the Cancel result as well.
     */
    private fun createDifferentMarketDialog(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.different_market)
            .setNegativeButton(R.string.membership_cancel_purchase) { _, _ ->
                params.callback.invoke(
                    ReturnData(
                        Case.Cancel,
                        params.product
                    )
                )
            }
            .setPositiveButton(R.string.membership_purchase) { _, _ ->
                params.callback.invoke(
                    ReturnData(
                        Case.Purchase,
                        params.product
                    )
                )
            }
            .setCancelable(false)
            .create()
        dialog.showAndHideSystemUI()
    }

    /**
     * Cancel returns ReturnData with product left null, while Purchase carries the product so the
     * caller can act on it. setCancelable(false) blocks back press and outside touch, so the user
     * leaves the dialog through a button.
     */
    private fun createMultiSubscribedDialog(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.duplicate_subscribe)
            .setNegativeButton(R.string.membership_cancel_purchase) { _, _ ->
                params.callback.invoke(ReturnData(Case.Cancel))
            }
            .setPositiveButton(R.string.membership_purchase) { _, _ ->
                params.callback.invoke(ReturnData(Case.Purchase, params.product))
            }
            .setCancelable(false)
            .create()
        dialog.showAndHideSystemUI()
    }

    /**
     * Same buttons and results as the multi-subscribed dialog, but with a plain cancel label
     * instead of the cancel-purchase one.
     */
    private fun createSubscribedSubsButCanPurchaseDialog(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { _, _ ->
                params.callback.invoke(ReturnData(Case.Cancel))
            }
            .setPositiveButton(R.string.membership_purchase) { _, _ ->
                params.callback.invoke(ReturnData(Case.Purchase, params.product))
            }
            .setCancelable(false)
            .create()
        dialog.showAndHideSystemUI()
    }

    /**
     * Reached only from the same-market branch of handleInteractive.
     */
    private fun createSubscribedSubsByOtherPidButCanPurchaseDialog(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.subscribed_subs_by_other_pid_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { _, _ ->
                params.callback.invoke(ReturnData(Case.Cancel))
            }
            .setPositiveButton(R.string.membership_purchase) { _, _ ->
                params.callback.invoke(ReturnData(Case.Purchase, params.product))
            }
            .setCancelable(false)
            .create()
        dialog.showAndHideSystemUI()
    }

    /**
     * Reached from both handlers. The positive button returns LoginWhenPurchase with the product,
     * so the caller can log in before purchasing.
     */
    private fun createRequireLoginWhenPurchaseSubsDialog(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.require_login_when_purchase_subs)
            .setNegativeButton(R.string.membership_cancel) { _, _ ->
                params.callback.invoke(ReturnData(Case.Cancel))
            }
            .setPositiveButton(R.string.membership_do_login) { _, _ ->
                params.callback.invoke(ReturnData(Case.LoginWhenPurchase, params.product))
            }
            .setCancelable(false)
            .create()
        dialog.showAndHideSystemUI()
    }

    /**
     * Same buttons and results as the require-login dialog, differing only in its message.
     */
    private fun createUnSubscribedRequireLogin(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.unsubscribed_subs_by_other_pid_and_require_login)
            .setNegativeButton(R.string.membership_cancel) { _, _ ->
                params.callback.invoke(ReturnData(Case.Cancel))
            }
            .setPositiveButton(R.string.membership_do_login) { _, _ ->
                params.callback.invoke(ReturnData(Case.LoginWhenPurchase, params.product))
            }
            .setCancelable(false)
            .create()
        dialog.showAndHideSystemUI()
    }

    /**
     * Purchase-or-cancel dialog, reached only from the same-market branch of handleInteractive.
     */
    private fun createPurchasedNcItemByOtherPidButCanPurchase(params: Params) {
        val dialog = AlertDialog.Builder(params.context)
            .setMessage(R.string.purchased_nc_item_by_other_pid_but_can_purchase)
            .setNegativeButton(R.string.membership_cancel) { _, _ ->
                params.callback.invoke(ReturnData(Case.Cancel))
            }
            .setPositiveButton(R.string.membership_purchase) { _, _ ->
                params.callback.invoke(ReturnData(Case.Purchase, params.product))
            }
            .setCancelable(false)
            .create()
        dialog.showAndHideSystemUI()
    }

    /**
     * Outcome passed to the callback; LoginWhenPurchase comes only from the login dialogs.
     */
    enum class Case {
        Cancel, Purchase, LoginWhenPurchase
    }

    /**
     * product defaults to null. The builders fill it for Purchase and LoginWhenPurchase and leave
     * it null on Cancel, except the different-market builder.
     */
    data class ReturnData(
        val case: Case,
        val product: Product? = null
    )

    /**
     * Input to show: the context used to build the dialog or toast, the product to classify, and
     * the callback that receives the user's choice.
     */
    data class Params(
        override val context: Context,
        val product: Product,
        val callback: (ReturnData) -> Unit
    ) : DialogFactory.Params
}
