/*
 * Holds an owned item that Gson maps from JSON keys such as "vsku", "status" and "end_date".
 * isActive combines the kind, the status code and the end date to decide whether the item is
 * active. The list extensions then either merge the ids of the items into one permission list or
 * keep only the active items.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class OwnedItem(
        @SerializedName("vsku")
        val id: String = "",

        @SerializedName("kind")
        val kind: String = "",

        @SerializedName("included_vskus")
        val included: List<String>? = null,

        @SerializedName("subs_level")
        val level: Int? = -1,

        @Suppress("MemberVisibilityCanBePrivate")
        @Expose
        @SerializedName("begin_date")
        val beginDate: Long? = null,

        @Expose
        @SerializedName("end_date")
        val endDate: Long? = null,

        @Expose
        @SerializedName("cancel_date")
        val cancelDate: Long? = null,

        @Expose
        @SerializedName("status")
        val status: Int? = null,

        @Expose
        @SerializedName("is_trial_period")
        val isTrialPeriod: Boolean? = false,

        @Expose
        @SerializedName("is_discount_period")
        val isDiscountPeriod: Boolean? = false,

        @SerializedName("origin_market")
        val originMarket: String = "",

        @Expose
        @SerializedName("origin_bundle_or_pkg")
        val originIdentifier: String? = null,

        @Expose
        @SerializedName("origin_inapp_id")
        val originSku: String? = null,

        @Expose
        @SerializedName("origin_purchase_token")
        val originPurchaseToken: String? = null,

        @SuppressWarnings("unused")
        @Expose
        @SerializedName("owner_uid")
        val ownerUid: Long? = null,

        @SuppressWarnings("unused")
        @Expose
        @SerializedName("available")
        val available: Boolean? = false
) {
    // Only id and originMarket decide equality, so two records that differ only in dates or status
    // are equal, while the same vsku from two markets is not.
    override fun equals(other: Any?): Boolean {
        return other is OwnedItem && id == other.id && originMarket == other.originMarket
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals, so equal items share a hash.
        return id.hashCode() * 31 + originMarket.hashCode() * 31
    }

    @Suppress("unused")
    fun isSubscription(): Boolean {
        return kind == Kind.Subs.value
    }

    @Suppress("unused")
    fun isNcItem(): Boolean {
        return kind == Kind.NcItem.value
    }

    @Suppress("unused")
    private fun isAvailable(): Boolean {
        // A null status counts as unavailable. Only codes 0 (OK) and 2 (CANCEL_READY) pass.
        return status?.let {
            availableStatus.contains(it)
        } ?: false
    }

    @Suppress("unused")
    fun isActive(): Boolean {
        // Items of kind "nc-item" count as active whatever their status or end date.
        if (isNcItem()) return true

        if (!isAvailable()) return false

        // endDate is compared in epoch seconds, and the check is inclusive. For example, at
        // 1,700,000,000,000 ms now is 1,700,000,000, so an endDate of 1,700,000,000 is still
        // active. A null endDate means inactive.
        val now = System.currentTimeMillis() / 1000
        return endDate?.let { now <= it } ?: false
    }

    companion object {
        private val availableStatus = listOf(
                OwnedItemStatus.OK.code,
                OwnedItemStatus.CANCEL_READY.code
        )
    }

    // Names the numeric codes carried in status. Only OK and CANCEL_READY feed isAvailable.
    enum class OwnedItemStatus(val code: Int) {
        OK(0),
        PAYMENT_ERROR(1),
        CANCEL_READY(2),
        REFUND(3),
        ETC_CANCEL(4),
        ETC_ERROR(99)
    }

    @Suppress("unused")
    enum class Kind(val value: String) {
        NcItem("nc-item"),
        Subs("subs")
    }

    override fun toString(): String {
        return "OwnedItem(id=$id, kind=$kind, included=$included, level=$level, beginDate=$beginDate, endDate=$endDate, cancelDate=$cancelDate, status=$status, isTrialPeriod=$isTrialPeriod, isDiscountPeriod=$isDiscountPeriod, originMarket=$originMarket, originIdentifier=$originIdentifier, originSku=$originSku, originPurchaseToken=$originPurchaseToken, ownerUid=$ownerUid, available=$available)"
    }


}

/**
 * Gathers each item's included ids followed by its own id, treating a null list as empty. toSet
 * then drops duplicates in first-seen order, so [A including B, C including B] gives [B, A, C].
 */
fun List<OwnedItem>.getPermission(): List<String> = flatMap {
    val included = it.included ?: emptyList()
    included + it.id
}.toSet().toList()

fun List<OwnedItem>.filterActive(): List<OwnedItem> = filter {
    // Keeps the items for which isActive holds. Items of kind "nc-item" always pass.
    it.isActive() || it.isNcItem()
}
