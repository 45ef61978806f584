/*
 * Models one store purchase receipt for Google or Amazon, each exposing a common sku and token.
 * SerializedName sets the JSON keys, and Gson's default settings exclude the Transient fields, so
 * only the store identifiers and the type are sent.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName
import java.util.Date

sealed class IAPReceipt {
    abstract val sku: String
    abstract val token: String

    data class Google(
        @SerializedName("iap_id")
        override val sku: String,
        @SerializedName("token")
        override val token: String,
        @SerializedName("type")
        val skuType: String,
        @Transient
        val orderId: String?,
        @Transient
        val purchaseTime: Long?,
        @Transient
        val developerPayload: String?
    ) : IAPReceipt()

    data class Amazon(
        @SerializedName("product_id")
        override val sku: String,
        @SerializedName("receipt_id")
        override val token: String,
        @Transient
        val purchaseDate: Date
    ) : IAPReceipt()
}
