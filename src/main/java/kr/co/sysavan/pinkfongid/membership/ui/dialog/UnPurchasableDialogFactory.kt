/*
 * Chooses a message by testing the product's status checks in a fixed order, where the first match
 * wins, and shows it in a non-cancelable AlertDialog. The dialog's buttons report a Case through
 * the params' callback. Both messageOf overloads share their first seven checks and differ only
 * after them. Ptv goes on to test its ptv plan subscribed by another pid and an already subscribed
 * subs. Interactive goes on to test an nc item bought by another pid, then already subscribed and
 * already purchased. debugForPopup runs on the context before the message is chosen.
 */
package kr.co.sysavan.pinkfongid.membership.ui.dialog

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.util.getString
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * Tells why a product cannot be bought: one message per unpurchasable status of either product
 * kind. A status that asks for login gets Cancel and Login buttons, every other one a Confirm
 * button. An unknown status only shows a toast and never calls back.
 */
object UnPurchasableDialogFactory : DialogFactory<UnPurchasableDialogFactory.Params> {
    override fun show(params: Params) {
        // messageOf is overloaded by product kind. Inside each branch, this is smart-cast to Ptv
        // or Interactive, which picks the matching overload.
        val message = when (val product = params.product) {
            is Product.Ptv -> product.run { debugForPopup(params.context); messageOf(this) }
            is Product.Interactive -> product.run { debugForPopup(params.context); messageOf(this) }
        }
        // null means no check matched. In test mode the toast shows the raw purchaseStatus;
        // otherwise it shows the generic unavailable text.
        if (message == null) {
            toast(
                params.context,
                if (MembershipManager.isTest) "구매불가 Dialog error state : ${params.product.purchaseStatus}"
                else getString(params.context, R.string.membership_item_unavailable)
            )
            // Returns without calling the callback, so in this case no Case is ever reported.
            return
        }

        // With setCancelable(false), Back and outside taps do not close the dialog. The user can
        // leave it only through a button, and every button reports a Case.
        val builder = AlertDialog.Builder(params.context)
            .setMessage(message.resId)
            .setCancelable(false)
        // Login statuses get two buttons: Cancel on the negative slot and Login on the positive
        // slot.
        if (message.requiresLogin) {
            builder.setNegativeButton(R.string.membership_cancel) { _, _ -> params.callback.invoke(Case.Cancel) }
                .setPositiveButton(R.string.membership_do_login) { _, _ -> params.callback.invoke(Case.Login) }
        } else {
            // Confirm sits on the negative button and is the only button these dialogs show.
            builder.setNegativeButton(R.string.membership_confirm) { _, _ -> params.callback.invoke(Case.Confirm) }
        }
        builder.create().showAndHideSystemUI()
    }

    /**
     * Order decides ties. For example, a product that is both scheduled for sale and already
     * subscribed gets the scheduled-for-sale message, because that check comes first.
     */
    private fun messageOf(product: Product.Ptv) = when {
        product.isScheduledSale() -> Message(R.string.un_purchasable_scheduled_for_sale)
        product.isReadyForDownUpGrade() -> Message(R.string.un_purchasable_ready_for_down_up_grade)
        product.isReadyForDownUpGradeFromOtherStore() -> Message(R.string.un_purchasable_ready_for_down_up_grade_from_other_store)
        product.isSubscribedFromOtherStores() -> Message(R.string.un_purchasable_subscribed_from_other_stores)
        product.isNotSupportedCountry() -> Message(R.string.un_purchasable_not_supported_country)
        // The AndRequireLogin check comes before its plain counterpart. A product that meets both
        // therefore gets the login dialog, not the Confirm one.
        product.isSubscribedSubsTotalByOtherPidAndRequireLogin() ->
            Message(R.string.un_purchasable_subscribed_total_subs_by_other_pid_and_require_login, true)
        product.isSubscribedTotalSubsByOtherPid() -> Message(R.string.un_purchasable_subscribed_total_subs_by_other_pid)
        product.isSubscribedPtvSubsByOtherPidAndRequireLogin() ->
            Message(R.string.un_purchasable_subscribed_ptv_subs_by_other_pid_and_require_login, true)
        product.isSubscribedPtvSubsByOtherPid() -> Message(R.string.un_purchasable_subscribed_ptv_subs_by_other_pid)
        product.isAlreadySubsSubscribed() -> Message(R.string.un_purchasable_already_subscribed)
        else -> null
    }

    private fun messageOf(product: Product.Interactive) = when {
        product.isScheduledSale() -> Message(R.string.un_purchasable_scheduled_for_sale)
        product.isReadyForDownUpGrade() -> Message(R.string.un_purchasable_ready_for_down_up_grade)
        product.isReadyForDownUpGradeFromOtherStore() -> Message(R.string.un_purchasable_ready_for_down_up_grade_from_other_store)
        product.isSubscribedFromOtherStores() -> Message(R.string.un_purchasable_subscribed_from_other_stores)
        product.isNotSupportedCountry() -> Message(R.string.un_purchasable_not_supported_country)
        product.isSubscribedSubsTotalByOtherPidAndRequireLogin() ->
            Message(R.string.un_purchasable_subscribed_total_subs_by_other_pid_and_require_login, true)
        product.isSubscribedTotalSubsByOtherPid() -> Message(R.string.un_purchasable_subscribed_total_subs_by_other_pid)
        product.isPurchasedNcItemByOtherPidAndRequireLogin() ->
            Message(R.string.un_purchasable_purchased_nc_item_by_other_pid_and_require_login, true)
        // Already subscribed is tested before already purchased, so a product with both statuses
        // shows the subscribed message.
        product.isAlreadySubscribed() -> Message(R.string.un_purchasable_already_subscribed)
        product.isAlreadyPurchased() -> Message(R.string.un_purchasable_already_purchased)
        else -> null
    }

    /**
     * requiresLogin defaults to false. Only the messages for the AndRequireLogin checks set it to
     * true, which turns on the Cancel and Login buttons.
     */
    private class Message(@StringRes val resId: Int, val requiresLogin: Boolean = false)

    /**
     * Confirm comes only from the single-button dialog. Cancel and Login come only from the login
     * dialog.
     */
    enum class Case {
        Confirm, Cancel, Login
    }

    /**
     * The callback runs from a button click, once per dialog. It is never called when only the
     * toast is shown.
     */
    data class Params(
        override val context: Context,
        val product: Product,
        val callback: (Case) -> Unit
    ) : DialogFactory.Params
}
