/*
 * Drives a price button for a membership product: a text view that receives a ProductBundle
 * through setProduct and sets both its colors and its label from that product's state. setProduct
 * looks at the bundle kind and hands it to one of two inner helper classes. Each helper sets the
 * theme first and then the text, writing straight to the outer view. The theme is always one of
 * two looks, default or purchased. The label comes either from a string resource or from the
 * store's sale detail: a price, often followed by a localized subscription period. When
 * MembershipManager.isTest is set, several fallbacks show plain diagnostic strings instead of
 * resource text.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import java.util.Locale
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.util.getString

class SalePriceTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatTextView(context, attrs, defStyleAttr), ProductBindable {

    /**
     * The language is read once when the view is constructed, so a locale change made while this
     * view exists is not reflected in period labels.
     */
    private val language = Locale.getDefault().language

    /**
     * Default look with white text, used for products that are not purchased, are scheduled for
     * sale or are in an unsupported country.
     */
    private fun setDefaultTheme() {
        setTextColor(ContextCompat.getColor(context, R.color.white))
        setBackgroundResource(R.drawable.product_price_btn_default_rounded)
    }

    /**
     * Purchased look with hot pink text and the alternate rounded background, used for products
     * tied to the user or to another store.
     */
    private fun setPurchasedProductTheme() {
        setTextColor(ContextCompat.getColor(context, R.color.colorHotPink2))
        setBackgroundResource(R.drawable.product_price_btn_another_rounded)
    }

    /**
     * A new stateless helper is created on each call. Theme and text set different view
     * properties, so their order does not change the result.
     */
    override fun <T : Product> setProduct(bundle: ProductBundle<T>) {
        when (bundle) {
            is ProductBundle.Ptv -> {
                Ptv().apply {
                    setTheme(bundle)
                    setText(bundle)
                }
            }
            is ProductBundle.Interactive -> {
                Interactive().apply {
                    setTheme(bundle)
                    setText(bundle)
                }
            }
        }
    }

    /**
     * Helper for Ptv bundles; it has no fields and works only through the outer view's setters.
     */
    private inner class Ptv {
        fun setTheme(bundle: ProductBundle.Ptv) {
            val product = bundle.product
            // A product that is neither kind matches no branch, so the view keeps whatever theme
            // it had before.
            when {
                product.isPtvSubs() -> {
                    setThemeForPtvSubs(bundle)
                }

                product.isTotalSubs() -> {
                    setThemeForTotalSubs(bundle)
                }
            }
        }

        /**
         * Earlier branches win. For example, a product that is both scheduled and bound to the
         * current id gets the default look. When logged out, only scheduling, country and
         * current-id binding are checked, so the down/upgrade and other-store states fall through
         * to default.
         */
        private fun setThemeForPtvSubs(bundle: ProductBundle.Ptv) {
            val product = bundle.product
            if (bundle.isLoggedIn) {
                when {
                    product.isScheduledSale() -> {
                        setDefaultTheme()
                    }
                    product.isNotSupportedCountry() -> {
                        setDefaultTheme()
                    }
                    product.isReadyForDownUpGrade() -> {
                        setPurchasedProductTheme()
                    }
                    product.isReadyForDownUpGradeFromOtherStore() -> {
                        setPurchasedProductTheme()
                    }
                    product.isSubscribedFromOtherStores() -> {
                        setPurchasedProductTheme()
                    }
                    product.isBindingPtvSubsByCurrentId() -> {
                        setPurchasedProductTheme()
                    }
                    else -> {
                        setDefaultTheme()
                    }
                }
            } else {
                when {
                    product.isScheduledSale() -> {
                        setDefaultTheme()
                    }
                    product.isNotSupportedCountry() -> {
                        setDefaultTheme()
                    }
                    product.isBindingPtvSubsByCurrentId() -> {
                        setPurchasedProductTheme()
                    }
                    else -> {
                        setDefaultTheme()
                    }
                }
            }
        }

        /**
         * Binding by another id is checked before binding by the current id, so a product
         * reporting both gets the default look.
         */
        private fun setThemeForTotalSubs(bundle: ProductBundle.Ptv) {
            val product = bundle.product
            when {
                product.isScheduledSale() -> {
                    setDefaultTheme()
                }
                product.isNotSupportedCountry() -> {
                    setDefaultTheme()
                }
                product.isBindingTotalSubsByOtherId() -> {
                    setDefaultTheme()
                }
                product.isBindingTotalSubsByCurrentId() -> {
                    setPurchasedProductTheme()
                }
                product.isSubscribedFromOtherStores() -> {
                    setPurchasedProductTheme()
                }
                product.isReadyForDownUpGrade() -> {
                    setPurchasedProductTheme()
                }
                product.isReadyForDownUpGradeFromOtherStore() -> {
                    setPurchasedProductTheme()
                }
                else -> {
                    setDefaultTheme()
                }
            }
        }

        /**
         * Picks a string resource in priority order: other-store states, then scheduled sale, then
         * missing inApp, then sale detail, then binding state. The sale-detail branch writes the
         * text itself and returns early; every other branch reaches the final setText.
         */
        fun setText(bundle: ProductBundle.Ptv) {
            val resId = when {
                bundle.product.isSubscribedFromOtherStores() -> {
                    R.string.purchased_from_other_store_btn
                }
                bundle.product.isReadyForDownUpGradeFromOtherStore() -> {
                    R.string.purchased_from_other_store_btn
                }
                bundle.product.isScheduledSale() -> {
                    R.string.schedule_for_sale_btn
                }
                // Without inApp data, the label shows only whether the subscription is bound to
                // the current id.
                bundle.product.inApp == null -> {
                    getDefaultTextResourceId(bundle)
                }
                bundle.product.saleDetail != null -> {
                    bundle.product.saleDetail?.let {
                        // A valid detail yields "price / period". For example, a price of "$4.99"
                        // with a period string naming an enum constant produces "$4.99 / "
                        // followed by that constant's localized label.
                        this@SalePriceTextView.text = if (it.checkSaleDetail()) {
                            when (it) {
                                is SkuDetail.Google -> {
                                    // This check lets the compiler treat subscriptionPeriod as
                                    // non-null for valueOf. checkSaleDetail has already required
                                    // it to be non-empty.
                                    if (it.subscriptionPeriod == null) {
                                        return
                                    }
                                    // Enum valueOf throws IllegalArgumentException if the stored
                                    // period string is not exactly the name of a
                                    // SubscriptionPeriod constant.
                                    val subscriptionPeriod = SkuDetail.Google.SubscriptionPeriod.valueOf(it.subscriptionPeriod)
                                    "${it.price} / ${subscriptionPeriod.getString(context, language)}"
                                }
                                // Only Google sale details are supported for PTV products
                                else -> TODO()
                            }
                        } else {
                            // An empty price or period falls back to the binding-based label from
                            // getDefaultTextResourceId.
                            getString(context, getDefaultTextResourceId(bundle))
                        }
                    } ?: run { setText(getString(context, R.string.un_purchased_subs_btn)) }
                    // Returns so that the final setText does not overwrite the text assigned
                    // above.
                    return
                }
                else -> {
                    getDefaultTextResourceId(bundle)
                }
            }

            setText(getString(context, resId))
        }

        /**
         * Binding to the current id under either subscription kind gives the purchased label; any
         * other state gives the unpurchased label.
         */
        @StringRes
        private fun getDefaultTextResourceId(bundle: ProductBundle.Ptv): Int {
            return when {
                bundle.product.isBindingPtvSubsByCurrentId() -> {
                    R.string.purchased_subs_btn
                }
                bundle.product.isBindingTotalSubsByCurrentId() -> {
                    R.string.purchased_subs_btn
                }
                else -> {
                    R.string.un_purchased_subs_btn
                }
            }
        }

        /**
         * A Google detail is valid only when the price is non-empty and the period is both present
         * and non-empty.
         */
        private fun SkuDetail.checkSaleDetail(): Boolean {
            return when (this) {
                is SkuDetail.Google -> (price.isNotEmpty() && subscriptionPeriod?.isNotEmpty() == true)
                else -> TODO()
            }
        }
    }

    /**
     * Helper for Interactive bundles. It dispatches by comparing product.type with each Type's
     * value.
     */
    private inner class Interactive {
        fun setTheme(bundle: ProductBundle.Interactive) {
            // A type value other than NcItem or TotalSubs leaves the theme unchanged.
            when (bundle.product.type) {
                Product.Interactive.Type.NcItem.value -> {
                    setThemeForNcItem(bundle)
                }
                Product.Interactive.Type.TotalSubs.value -> {
                    setThemeForTotalSubs(bundle)
                }
            }
        }

        /**
         * The purchased look needs the product to be subscribed and not scheduled. When logged in,
         * it must also not be bound by another id. A product subscribed only through another store
         * does not meet the isSubscribed condition and gets the default look.
         */
        private fun setThemeForNcItem(bundle: ProductBundle.Interactive) {
            val product = bundle.product
            when {
                bundle.isLoggedIn.not() -> {
                    if (product.isSubscribed && product.isScheduledSale().not()) {
                        if (product.isSubscribed)
                            setPurchasedProductTheme()
                    } else {
                        setDefaultTheme()
                    }
                }
                (product.isSubscribed && product.isScheduledSale().not() && product.isBindingNcItemByOtherId().not()) -> {
                    if (product.isSubscribed || product.isSubscribedFromOtherStores())
                        setPurchasedProductTheme()
                }
                else -> setDefaultTheme()
            }
        }

        /**
         * Other-store and down/upgrade states are checked before scheduling and country. For
         * example, a product that is scheduled and also ready for down/upgrade gets the purchased
         * look here but the default look in the Ptv total-subscription rules.
         */
        private fun setThemeForTotalSubs(bundle: ProductBundle.Interactive) {
            val product = bundle.product
            when {
                (product.isSubscribedFromOtherStores() || product.isReadyForDownUpGrade() || product.isReadyForDownUpGradeFromOtherStore()) -> setPurchasedProductTheme()
                (product.isScheduledSale() || product.isNotSupportedCountry() || product.isBindingTotalSubsByOtherId()) -> setDefaultTheme()
                else -> {
                    // When no special state applies, the look follows only isSubscribed.
                    if (product.isSubscribed) {
                        setPurchasedProductTheme()
                    } else {
                        setDefaultTheme()
                    }
                }
            }
        }

        /**
         * An unknown type value leaves the text unchanged.
         */
        fun setText(bundle: ProductBundle.Interactive) {
            when (bundle.product.type) {
                Product.Interactive.Type.NcItem.value -> {
                    setSalePriceTextForNcItem(bundle)
                }
                Product.Interactive.Type.TotalSubs.value -> {
                    setSalePriceTextForSubs(bundle)
                }
            }
        }

        /**
         * Priority order: the other-store label, then the scheduled label, then fallbacks for
         * missing inApp data, then the formatted store price.
         */
        private fun setSalePriceTextForNcItem(bundle: ProductBundle.Interactive) {
            text = when {
                bundle.product.isSubscribedFromOtherStores() -> {
                    getString(context, R.string.purchased_from_other_store_btn)
                }
                bundle.product.isScheduledSale() -> {
                    getString(context, R.string.schedule_for_sale_btn)
                }
                // Without inApp data, the label shows purchased or purchase depending on
                // isSubscribed, unless test mode shows the diagnostic string.
                bundle.product.inApp == null -> {
                    if (MembershipManager.isTest) {
                        "InApp Error"
                    } else {
                        if (bundle.product.isSubscribed) {
                            getString(context, R.string.purchased_nc_item_btn)
                        } else {
                            getString(context, R.string.membership_purchase)
                        }
                    }
                }
                else -> {
                    // A non-empty price is formatted by store. An empty price or a missing detail
                    // falls back to the purchase label, or to a diagnostic string in test mode.
                    bundle.product.saleDetail?.let { skuDetail ->
                        when {
                            skuDetail.price.isNotEmpty() -> fillSalePrice(bundle.product, skuDetail)

                            MembershipManager.isTest -> "Price Null"

                            else -> getString(context, R.string.membership_purchase)
                        }
                    } ?: run {
                        if (MembershipManager.isTest) {
                            "DETAIL_ERROR"
                        } else {
                            getString(context, R.string.membership_purchase)
                        }
                    }
                }
            }
        }

        /**
         * Same shape as the NcItem text, except that the down/upgrade-from-other-store state also
         * shows the other-store label and an unsupported country shares the scheduled label.
         */
        private fun setSalePriceTextForSubs(bundle: ProductBundle.Interactive) {
            text = when {
                bundle.product.isSubscribedFromOtherStores() -> {
                    getString(context, R.string.purchased_from_other_store_btn)
                }
                bundle.product.isReadyForDownUpGradeFromOtherStore() -> {
                    getString(context, R.string.purchased_from_other_store_btn)
                }
                bundle.product.isScheduledSale() -> {
                    getString(context, R.string.schedule_for_sale_btn)
                }
                bundle.product.isNotSupportedCountry() -> {
                    getString(context, R.string.schedule_for_sale_btn)
                }
                bundle.product.inApp == null -> {
                    if (MembershipManager.isTest) {
                        "InApp Error"
                    } else {
                        if (bundle.product.isSubscribed) {
                            getString(context, R.string.purchased_subs_btn)
                        } else {
                            getString(context, R.string.un_purchased_subs_btn)
                        }
                    }
                }
                else -> {
                    // A missing sale detail goes through errorPriceText, which outside test mode
                    // gives the unpurchased subscription label.
                    bundle.product.saleDetail?.let { skuDetail ->
                        when {
                            skuDetail.price.isNotEmpty() -> fillSalePrice(bundle.product, skuDetail)
                            MembershipManager.isTest -> "Price Null"
                            else -> getString(context, R.string.un_purchased_subs_btn)
                        }
                    } ?: run {
                        errorPriceText()
                    }
                }
            }
        }

        /**
         * The when has no else branch. As an expression it compiles only if Google and Amazon
         * cover every SkuDetail subtype.
         */
        private fun fillSalePrice(product: Product.Interactive, saleDetail: SkuDetail) =
                when (saleDetail) {
                    is SkuDetail.Google -> {
                        getSalePriceFromGoogle(saleDetail)
                    }
                    is SkuDetail.Amazon -> {
                        getSalePriceFromAmazon(product, saleDetail)
                    }
                }

        /**
         * Compares the detail's type string with the Google type values. A one-time in-app product
         * shows the bare price, a subscription shows price and period, and any other type gets the
         * error text.
         */
        private fun getSalePriceFromGoogle(saleDetail: SkuDetail.Google) =
                when (saleDetail.type) {
                    InApp.GoogleType.InApp.value -> {
                        saleDetail.price.toString()
                    }
                    InApp.GoogleType.Subs.value -> {
                        // A subscription with no period cannot be formatted, so it falls back to
                        // the unpurchased label, or to a diagnostic string in test mode.
                        if (saleDetail.subscriptionPeriod == null) {
                            if (MembershipManager.isTest) {
                                "Period Null"
                            } else {
                                getString(context, R.string.un_purchased_subs_btn)
                            }
                        } else {
                            val subscriptionPeriod = SkuDetail.Google.SubscriptionPeriod.valueOf(saleDetail.subscriptionPeriod)
                            "${saleDetail.price} / ${subscriptionPeriod.getString(context, language)}"
                        }
                    }
                    else -> {
                        errorPriceText()
                    }
                }

        /**
         * The period comes from the product, not from the Amazon detail. Only P1M and P1Y are
         * recognized; any other value adds no suffix. For example, a price of "$9.99" with an
         * unmatched period gives "$9.99".
         */
        private fun getSalePriceFromAmazon(product: Product.Interactive, saleDetail: SkuDetail.Amazon) = when {
            product.isNcItem() -> {
                saleDetail.price
            }
            product.isTotalSubs() -> {
                val subscriptionPeriod = when {
                    SkuDetail.Amazon.SubscriptionPeriod.P1M.period == product.subscriptionPeriod -> " / ${SkuDetail.Amazon.SubscriptionPeriod.P1M.getString(context, language)}"
                    SkuDetail.Amazon.SubscriptionPeriod.P1Y.period == product.subscriptionPeriod -> " / ${SkuDetail.Amazon.SubscriptionPeriod.P1Y.getString(context, language)}"
                    else -> ""
                }
                "${saleDetail.price}$subscriptionPeriod"
            }
            else -> {
                errorPriceText()
            }
        }

        /**
         * In test mode this returns the diagnostic string; otherwise it returns the unpurchased
         * subscription label, even for non-subscription items.
         */
        private fun errorPriceText() = if (MembershipManager.isTest) "DETAIL_ERROR" else getString(context,
                R.string.un_purchased_subs_btn)
    }
}
