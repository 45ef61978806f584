/*
 * Gson-mapped purchase request naming a product id and, optionally, a previous product id with its
 * purchase token; nested enums hold the type strings each store uses.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class InApp(
    @SerializedName("inapp_id") @Expose val sku: String = "",
    @SerializedName("old_inapp_id") @Expose val oldSku: String? = null,
    @SerializedName("old_purchase_token") @Expose val oldPurchaseToken: String? = null,
) {
    enum class GoogleType(val value: String) {
        InApp("inapp"),
        Subs("subs"),
    }

    enum class AmazonType(val value: String) {
        Consumable("consumable"),
        Entitled("entitled"),
        Subs("subs"),
    }
}
