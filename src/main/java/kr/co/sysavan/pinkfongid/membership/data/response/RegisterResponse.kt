/*
 * Models the server's reply to a registration call: an offline expiry, owned items from receipts
 * and overall, a result flag, and an optional retry hint, error message and rg token. Gson reads
 * each one from the key in its @SerializedName.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

data class RegisterResponse(
    @SerializedName("offline_expires_date")
    val offlineExpiresDate: Long,

    @SerializedName("owned_items_of_receipts")
    val ownedItemsOfReceipts: List<OwnedItem> = listOf(),

    @SerializedName("owned_items")
    val ownedItems: List<OwnedItem> = listOf(),

    @SerializedName("result")
    val result: Boolean = false,

    @SerializedName("retryable")
    val retryable: Boolean? = null,

    @SerializedName("error_msg")
    val errorMsg: String? = null,

    @SerializedName("rg_token")
    val rgToken: String? = null
)
