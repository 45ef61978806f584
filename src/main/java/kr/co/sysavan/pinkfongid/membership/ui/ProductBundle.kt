/*
 * Models one product card: a product paired with a login flag. Each variant decides from the
 * product's subscription and sale status whether the badge, the original price and the discount
 * rate are hidden. `checkDiscountRate` applies the variant's hiding rule first. Only then does it
 * compute a percentage from the Google price micros of the sale and original details, keeping only
 * values from 1 to 100.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail

sealed class ProductBundle<T : Product> : DrawableProduct() {

    /**
     * Returns null when the variant hides the rate, when no rate can be computed, or when the rate
     * falls outside 1..100. For example, a sale priced above the original gives a negative rate
     * and becomes null.
     */
    fun checkDiscountRate(): Int? =
        if (isDiscountRateInvisible()) null
        else getDiscountRate()?.let {
            if (it in 1 .. 100) {
                it
            } else null
        }

    /**
     * Needs both details and both must be Google SKUs. The rate is truncated toward zero: an
     * original of 10,000,000 micros and a sale of 7,490,000 give 25.1, returned as 25.
     */
    private fun getDiscountRate(): Int? {
            val sale = product.saleDetail ?: return null
            val origin = product.originalDetail ?: return null
            return if (sale is SkuDetail.Google && origin is SkuDetail.Google) {
                val sp = sale.priceAmountMicros
                val op = origin.priceAmountMicros
                ((op - sp).toFloat() / op * 100).toInt()
            } else null
        }

    abstract val product: T
    abstract val isLoggedIn: Boolean

    data class Ptv(
        override val product: Product.Ptv,
        override val isLoggedIn: Boolean
    ) : ProductBundle<Product.Ptv>() {

        override fun isBadgeInvisible() =
            product.isSubscribed ||
                    product.isReadyForDownUpGrade() ||
                    product.isSubscribedFromOtherStores() ||
                    product.isScheduledSale() ||
                    product.isReadyForDownUpGradeFromOtherStore()

        /**
         * Uses the same status checks as the discount rate, plus the unsupported-country check, so
         * the original price can be hidden while the rate stays visible.
         */
        override fun isOriginalPriceInvisible() =
            product.isScheduledSale() ||
                    product.isSubscribedFromOtherStores() ||
                    product.isReadyForDownUpGradeFromOtherStore() ||
                    product.isNotSupportedCountry()

        override fun isDiscountRateInvisible() =
            product.isScheduledSale() ||
                    product.isSubscribedFromOtherStores() ||
                    product.isReadyForDownUpGradeFromOtherStore()
    }

    data class Interactive(
        override val product: Product.Interactive,
        override val isLoggedIn: Boolean
    ) : ProductBundle<Product.Interactive>() {

        override fun isBadgeInvisible() =
            product.isSubscribed ||
                    product.isReadyForDownUpGrade() ||
                    product.isSubscribedFromOtherStores() ||
                    product.isScheduledSale() ||
                    product.isReadyForDownUpGradeFromOtherStore()

        override fun isOriginalPriceInvisible() =
            product.isScheduledSale() ||
                    product.isSubscribedFromOtherStores() ||
                    product.isReadyForDownUpGradeFromOtherStore() ||
                    product.isNotSupportedCountry()

        /**
         * Same conditions as Ptv, listed in a different order; the result is identical since each
         * check is a plain status comparison.
         */
        override fun isDiscountRateInvisible() =
            product.isSubscribedFromOtherStores() ||
                    product.isScheduledSale() ||
                    product.isReadyForDownUpGradeFromOtherStore()
    }
}
