/*
 * Describes a store product for a membership purchase as one of two variants, Google or Amazon,
 * which both expose sku, type and price so callers can read them without knowing the store. Each
 * variant has its own SubscriptionPeriod enum that builds a display label for a period. The label
 * comes from getString with a membership month or year resource, and the count is put in front
 * only when language is "ko".
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.getString

sealed class SkuDetail {
    abstract val sku: String
    abstract val type: String
    abstract val price: String

    /**
     * 구글의 상품 세부 정보.
     */
    data class Google(
        val description: String = "",
        val freeTrialPeriod: String? = null,
        val iconUrl: String? = null,
        val introductoryPrice: String? = null,
        val introductoryPriceAmountMicros: Long = 0,
        val introductoryPriceCycles: Int = 0,
        val introductoryPricePeriod: String? = null,
        val originalJson: String = "",
        val originalPrice: String = "",
        val originalPriceAmountMicros: Long = -1,
        override val price: String = "",
        val priceAmountMicros: Long = -1,
        val priceCurrencyCode: String = "",
        override val sku: String = "",
        val subscriptionPeriod: String? = null,
        val title: String = "",
        override val type: String = ""
    ) : SkuDetail() {

        /**
         * Entries are named like ISO 8601 durations, so valueOf("P3M") returns P3M, and a string
         * with no matching entry throws IllegalArgumentException.
         */
        enum class SubscriptionPeriod {
            P1W,
            P1M,
            P2M,
            P3M,
            P6M,
            P1Y;

            /**
             * For "ko", the count goes in front of the label, so P3M gives "3" plus the month
             * label. For any other language only the label is returned, so P2M, P3M and P6M read
             * the same as P1M. P1W always gives an empty string.
             */
            fun getString(context: Context, language: String): String {
                return when (this) {
                    P1W -> ""
                    P1M -> getString(context, R.string.membership_period_month)
                    P2M -> (if (language == "ko") "2" else "") + getString(context, R.string.membership_period_month)
                    P3M -> (if (language == "ko") "3" else "") + getString(context, R.string.membership_period_month)
                    P6M -> (if (language == "ko") "6" else "") + getString(context, R.string.membership_period_month)
                    P1Y -> (if (language == "ko") "1" else "") + getString(context, R.string.membership_period_year)
                }
            }
        }
    }

    /**
     * 아마존의 상품 세부 정보.
     */
    data class Amazon(
            override val sku: String,
            override val price: String,
            override val type: String
    ) : SkuDetail() {

        /**
         * Each entry keeps a store period string ("1month", "1year") and overrides getString
         * itself. P1Y with "ko" gives "1" plus the year label, while P1M never gets a count.
         */
        @Suppress("EnumEntryName")
        enum class SubscriptionPeriod(val period: String) {
            P1M("1month") {
                override fun getString(context: Context, language: String): String {
                    return getString(context, R.string.membership_period_month)
                }
            },
            P1Y("1year") {
                override fun getString(context: Context, language: String): String {
                    return (if (language == "ko") "1" else "") + getString(context, R.string.membership_period_year)
                }
            };

            abstract fun getString(context: Context, language: String): String
        }
    }
}
