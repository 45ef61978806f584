/*
 * Models the store products a server sends as JSON, read through Gson annotations, in two kinds,
 * Interactive and Ptv, under one sealed base. Each product carries server flags (isSubscribed,
 * isBindingCurrentId, type, purchaseStatus) that small predicates turn into answers about which
 * account holds a subscription or item and which purchase popup applies. Store prices are not part
 * of the JSON: allSkus collects the sku ids to look up, and mergePrice later writes the matching
 * SkuDetail objects into saleDetail and originalDetail, so prices exist only after that call. The
 * list extensions at the end return on the first product that meets a predicate.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * Being sealed, every product is either Interactive or Ptv, so a when over a Product needs only
 * those two branches and no else.
 */
sealed class Product {
    abstract val displayId: String
    abstract val productId: String
    abstract val status: String
    abstract val type: String
    abstract val title: String
    /**
     * Null when the server sends no owned_item entry.
     */
    abstract val ownedItem: OwnedItem?
    abstract val latestUpdate: Long
    /**
     * Raw server string rather than the Badge enum, so callers compare it against Badge.value.
     */
    abstract val badge: String?
    abstract val thumbnail: ImageUrl?
    abstract val inApp: InApp?
    abstract val originalPriceInApp: InApp?
    abstract val order: Int
    /**
     * The two SkuDetail fields are the only mutable price state, filled by mergePrice and null
     * until then.
     */
    abstract var originalDetail: SkuDetail?
    abstract var saleDetail: SkuDetail?
    abstract var purchaseStatus: String?
    abstract val isBindingCurrentId: Boolean // 현재 사용자가 구독/구매중인지
    /**
     * Unlike isBindingCurrentId this flag says nothing about which account holds the subscription;
     * the isBinding* predicates combine the two flags with type.
     */
    abstract val isSubscribed: Boolean // 아무 id를 기준으로 구독중인지
    /**
     * Server-side flag carried as sent; purchaseStatus gives the finer reason a purchase is or is
     * not allowed.
     */
    abstract val isPurchasable: Boolean

    /**
     * The three isBindingTotalSubs checks split one case by account: with isSubscribed true and
     * type "total-subs", ByAnyId is true, and exactly one of ByCurrentId and ByOtherId is true
     * depending on isBindingCurrentId.
     */
    abstract fun isBindingTotalSubsByAnyId(): Boolean
    abstract fun isBindingTotalSubsByOtherId(): Boolean
    abstract fun isBindingTotalSubsByCurrentId(): Boolean

    /**
     * Marker type implemented by the four status enums, so code can hold a status from either
     * product kind under one type.
     */
    interface PurchaseStatus

    data class Interactive(
        @Expose @SerializedName("display_id") override val displayId: String = "",
        @Expose @SerializedName("product_id") override val productId: String = "",
        @Expose @SerializedName("status") override val status: String = "",
        @Expose @SerializedName("title") override val title: String = "",
        @Expose @SerializedName("owned_item") override val ownedItem: OwnedItem? = null,
        @Expose @SerializedName("latest_update_date") override val latestUpdate: Long = -1L,
        @Expose @SerializedName("badge") override val badge: String? = null,
        @Expose @SerializedName("thumbnail") override val thumbnail: ImageUrl? = null,
        @Expose @SerializedName("purchasable") override val isPurchasable: Boolean = false,
        @Expose @SerializedName("purchase_status") override var purchaseStatus: String? = null,
        @Expose @SerializedName("inapp") override val inApp: InApp? = null,
        @Expose @SerializedName("seq") override val order: Int = -1,
        @Expose @SerializedName("original_price_inapp") override val originalPriceInApp: InApp? = null,
        @Expose @SerializedName("type") override val type: String,
        @Expose @SerializedName("is_subscribed") override val isSubscribed: Boolean = false,
        @Expose @SerializedName("is_binding_by_current_pid") override val isBindingCurrentId : Boolean = false,
        @Expose @SerializedName("purchase_type") val subscriptionPeriod : String? = null,

            @Transient override var originalDetail: SkuDetail? = null,
            @Transient override var saleDetail: SkuDetail?  = null

    ): Product() {
        // A type string matching neither value makes both isTotalSubs and isNcItem false, and then
        // every isBinding predicate of this class returns false.
        enum class Type(val value: String) {
            NcItem("nc-item"),
            TotalSubs("total-subs")
        }

        // equality is decided by product id only
        override fun equals(other: Any?): Boolean {
            // Two Interactive objects with the same productId are equal even when titles, prices
            // or statuses differ, so a set or map keeps only one of them.
            if (other is Interactive) {
                return productId == other.productId
            }
            return false
        }

        // Built from productId alone so it agrees with equals; two products with equal ids land in
        // the same hash bucket.
        override fun hashCode(): Int = productId.hashCode() * 31

        // Example: isSubscribed true with type "nc-item" gives false here, since the type check
        // fails.
        override fun isBindingTotalSubsByAnyId(): Boolean = isSubscribed.and(isTotalSubs())
        // True only when subscribed, held by an account other than the current one, and of the
        // total-subs type.
        override fun isBindingTotalSubsByOtherId(): Boolean = isSubscribed.and(isBindingCurrentId.not()).and(isTotalSubs())
        override fun isBindingTotalSubsByCurrentId(): Boolean = isSubscribed.and(isBindingCurrentId).and(isTotalSubs())
        // The nc-item twins of the total-subs checks; they differ only in the type test at the
        // end.
        fun isBindingNcItemByCurrentId(): Boolean = isSubscribed.and(isBindingCurrentId).and(isNcItem())
        fun isBindingNcItemByOtherId(): Boolean = isSubscribed.and(isBindingCurrentId.not()).and(isNcItem())

        // Plain string comparison, so case or spacing differences in the server value make it
        // false.
        fun isTotalSubs() = type == Type.TotalSubs.value
        fun isNcItem() = type == Type.NcItem.value

        /******* for purchase popup status *******/
        fun isDifferentMarket() = purchaseStatus == PurchasableStatus.DifferentMarket.value
        // Each of these predicates compares purchaseStatus to one enum value; a null or unknown
        // status makes all of them false.
        fun isScheduledSale() = purchaseStatus == UnPurchasableStatus.ScheduledSale.value
        fun isReadyForDownUpGrade() = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGrade.value
        fun isSubscribedFromOtherStores() = purchaseStatus == UnPurchasableStatus.SubscribedFromOtherStores.value
        fun isReadyForDownUpGradeFromOtherStore() = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.value
        fun isMultiSubscribe() = purchaseStatus == PurchasableStatus.DuplicateSubscribe.value
        fun isNotSupportedCountry() = purchaseStatus == UnPurchasableStatus.NotSupportedCountry.value
        fun isSubscribedTotalSubsButCanPurchase() = purchaseStatus == PurchasableStatus.SubscribedTotalSubsButCanPurchase.value
        fun isSubscribedTotalSubsByOtherPidButCanPurchase() = purchaseStatus == PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase.value
        // The name says Subs but the compared value is the total-subs login status.
        fun isRequireLoginWhenPurchaseSubs() = purchaseStatus == PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value
        fun isSubscribedTotalSubsByOtherPid() = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
        fun isSubscribedSubsTotalByOtherPidAndRequireLogin() = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value
        fun isPurchasedNcItemByOtherPidAndRequireLogin() = purchaseStatus == UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.value

        // These two purchasable statuses are read by debugForPopup only within this class.
        fun isUnSubscribedSubsRequireLogin() = purchaseStatus == PurchasableStatus.UnSubscribedSubsRequireLogin.value
        fun isPurchasedNcItemByOtherPidButCanPurchase() = purchaseStatus == PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase.value

        // AlreadySubscribed and AlreadyPurchased are separate server strings, so each needs its
        // own check.
        fun isAlreadySubscribed() = purchaseStatus == UnPurchasableStatus.AlreadySubscribed.value
        fun isAlreadyPurchased() = purchaseStatus == UnPurchasableStatus.AlreadyPurchased.value

        // Shows a toast naming the popup code for the current purchaseStatus, and does nothing
        // unless MembershipManager.isTest is set.
        fun debugForPopup(context: Context) {
            if(!MembershipManager.isTest) return

            // Both duplicate-purchase statuses share the [J] code.
            val msg = if(isDifferentMarket() || isMultiSubscribe()) "[J] 팝업"
                        else {
                            // Every status string in the chain is distinct, so at most one branch
                            // matches and the order of the checks does not change the result.
                            if(isSubscribedTotalSubsButCanPurchase()) "[D] 팝업"
                            else if(isSubscribedTotalSubsByOtherPidButCanPurchase()) "[C-1] 팝업"
                            else if(isPurchasedNcItemByOtherPidButCanPurchase()) "[C-3] 팝업"
                            else if(isRequireLoginWhenPurchaseSubs()) "[W-1] 팝업"
                            else if(isUnSubscribedSubsRequireLogin()) "[W-2] 팝업"


                            else if(isScheduledSale()) "[L] 팝업"
                            else if(isReadyForDownUpGrade()) "[H] 팝업"
                            else if(isSubscribedFromOtherStores()) "[G] 팝업"
                            else if(isReadyForDownUpGradeFromOtherStore()) "[K] 팝업"
                            else if(isNotSupportedCountry()) "[A] 팝업"


                            else if (isSubscribedTotalSubsByOtherPid()) "[C-2] 팝업"

                            else if (isSubscribedSubsTotalByOtherPidAndRequireLogin()) "[Z] 팝업"
                            else if (isPurchasedNcItemByOtherPidAndRequireLogin()) "[Z-2] 팝업"


                            else if(isAlreadySubscribed()) "[E] 팝업"
                            else if(isAlreadyPurchased()) "[X] 팝업"
                            else "[???] 팝업"
                        }
            // Runs on the caller's Context; callers on a background thread depend on how toast
            // handles threading.
            toast(context, msg)
        }

        /*** interactive product purchase status ***/
        enum class PurchasableStatus(val value: String): PurchaseStatus {
            /**
             * Interactive and Ptv both use these strings. The value must match the server string
             * exactly, or isMultiSubscribe never returns true.
             */
            DifferentMarket("duplicated_purchase_different_market"),
            /**
             * Matched by isMultiSubscribe.
             */
            DuplicateSubscribe("duplicate_subscribe"),
            SubscribedTotalSubsButCanPurchase("subscribed_total_subs_but_can_purchase"),
            SubscribedTotalSubsByOtherPidButCanPurchase("subscribed_total_subs_by_other_pid_but_can_purchase"),
            /**
             * Purchasable even though an nc-item is held under a different id.
             */
            PurchasedNcItemByOtherPidButCanPurchase("purchased_nc_item_by_other_pid_but_can_purchase"), //다른 사용자 id로 nc-item 구매하고 현재 사용자 id로 다른 interactive/nc-item product 구매 중
            /**
             * Purchase is allowed but needs a login with the current account first.
             */
            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"), // 현재 계정으로 로그인 필요
            UnSubscribedSubsRequireLogin("unsubscribed_subs_require_login")
        }

        // Statuses in this enum mark the product as not purchasable, in contrast to
        // PurchasableStatus.
        enum class UnPurchasableStatus(val value: String): PurchaseStatus {
            ScheduledSale("scheduled_for_sale"), // AOS 구매 불가: 예외 처리
            ReadyForDownUpGrade("ready_for_down_up_grade"), // AOS 구매 불가 / 현재 사용자가 구독 중이며 업/다운그레이드 set up 중 : 예외 처리
            SubscribedFromOtherStores("subscribed_from_other_stores"), // 다른 마켓에서 구매 : 예외 처리
            /**
             * Same case as ReadyForDownUpGrade, but the change in progress comes from a different
             * store.
             */
            ReadyForDownUpGradeFromOtherStore("ready_for_down_up_grade_from_other_store"),
            /**
             * Shown as the [A] popup.
             */
            NotSupportedCountry("not_supported_country"),
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"), //  다른 사용자 id로 autoSub 구매 했을 때
            SubscribedTotalSubsByOtherPidAndRequireLogin("subscribed_subs_total_by_other_pid_and_require_login"), // Need to check other Pid again / Subscribe (login) + Purchase not
            PurchasedNcItemByOtherPidAndRequireLogin("purchased_nc_item_by_other_pid_and_require_login"), // 다른 사용자 id로 nc-item 구매중 + 현재 사용자 id로 로그인이 필요: 예외 처리
            AlreadySubscribed("already_subscribed"), // 현재 사용자가 구독/구매 중
            AlreadyPurchased("already_purchased"), // 현재 사용자가 구독/구매 중
        }
    }

    /**
     * Ptv relies on the data-class equality generated from every constructor property, including
     * the two price details, unlike Interactive's productId-only equality.
     */
    data class Ptv(
        @Expose @SerializedName("display_id") override val displayId: String = "",
        @Expose @SerializedName("product_id") override val productId: String = "",
        @Expose @SerializedName("status") override val status: String = "",
        @Expose @SerializedName("level") val level: String = "",
        @Expose @SerializedName("title") override val title: String = "",
        @Expose @SerializedName("owned_item") override val ownedItem: OwnedItem? = null,
        @Expose @SerializedName("latest_update_date") override val latestUpdate: Long = -1L,
        @Expose @SerializedName("badge") override val badge: String? = null,
        @Expose @SerializedName("thumbnail") override val thumbnail: ImageUrl? = null,
        @Expose @SerializedName("purchasable") override val isPurchasable: Boolean = false,
        @Expose @SerializedName("purchase_status") override var purchaseStatus: String? = null,
        @Expose @SerializedName("inapp") override val inApp: InApp? = null,
        @Expose @SerializedName("original_price_inapp") override val originalPriceInApp: InApp? = null,
        @Expose @SerializedName("seq") override val order: Int = -1,
        @Expose @SerializedName("is_subscribed") override val isSubscribed: Boolean = false,
        @Expose @SerializedName("type") override val type: String,
        @Expose @SerializedName("is_binding_by_current_pid") override val isBindingCurrentId : Boolean = false,

        @Transient override var originalDetail: SkuDetail? = null,
        @Transient override var saleDetail: SkuDetail? = null
    ): Product() {
        // Ptv has a "subs" type where Interactive has "nc-item"; "total-subs" is shared by both
        // kinds.
        enum class Type(val value: String) {
            PtvSubs("subs"),
            TotalSubs("total-subs")
        }

        // Ptv adds ptv-subs versions of the binding checks alongside the total-subs ones from the
        // base class.
        override fun isBindingTotalSubsByAnyId(): Boolean = isSubscribed.and(isTotalSubs())
        // Example: isSubscribed true and type "subs" gives true here while
        // isBindingTotalSubsByAnyId gives false.
        fun isBindingPtvSubsByAnyId(): Boolean = isSubscribed.and(isPtvSubs())
        override fun isBindingTotalSubsByOtherId(): Boolean = isSubscribed.and(isBindingCurrentId.not()).and(isTotalSubs())
        override fun isBindingTotalSubsByCurrentId(): Boolean = isSubscribed.and(isBindingCurrentId).and(isTotalSubs())
        // With isSubscribed true and type "subs", exactly one of this and
        // isBindingPtvSubsByCurrentId is true.
        fun isBindingPtvSubsByOtherId(): Boolean = isSubscribed.and(isBindingCurrentId.not()).and(isPtvSubs())
        fun isBindingPtvSubsByCurrentId(): Boolean = isSubscribed.and(isBindingCurrentId).and(isPtvSubs())
        // Returns false for "subs"; isPtvSubs covers that type.
        fun isTotalSubs() = type == Type.TotalSubs.value
        fun isPtvSubs() = type == Type.PtvSubs.value

        /******* for purchase popup status *******/
        fun isDifferentMarket() = purchaseStatus == PurchasableStatus.DifferentMarket.value
        // As in Interactive, each predicate matches one server string, and null matches none.
        fun isScheduledSale() = purchaseStatus == UnPurchasableStatus.ScheduledSale.value
        fun isReadyForDownUpGrade() = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGrade.value
        fun isSubscribedFromOtherStores() = purchaseStatus == UnPurchasableStatus.SubscribedFromOtherStores.value
        fun isReadyForDownUpGradeFromOtherStore() = purchaseStatus == UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.value
        fun isMultiSubscribe() = purchaseStatus == PurchasableStatus.DuplicateSubscribe.value
        fun isNotSupportedCountry() = purchaseStatus == UnPurchasableStatus.NotSupportedCountry.value
        // Compares against the Ptv copy of the login status, which holds the same string as the
        // Interactive one.
        fun isRequireLoginWhenPurchaseSubs() = purchaseStatus == PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value

        fun isSubscribedSubsTotalByOtherPidAndRequireLogin() = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value
        fun isSubscribedTotalSubsByOtherPid() = purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
        // Ptv's only current-id total-subs status; it maps to the [D] popup.
        fun isSubscribedTotalSubsByCurrentPidButCanPurchase() = purchaseStatus == PurchasableStatus.SubscribedTotalSubsByCurrentPidButCanPurchase.value

        // Ptv-subs statuses reuse the Z-2 and Z-3 codes, which in Interactive name different
        // cases.
        fun isSubscribedPtvSubsByOtherPidAndRequireLogin() = purchaseStatus == UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.value
        fun isSubscribedPtvSubsByOtherPid() = purchaseStatus == UnPurchasableStatus.SubscribedPtvSubsByOtherPid.value

        // Ptv has a single already-owned status, with no purchased counterpart.
        fun isAlreadySubsSubscribed() = purchaseStatus == UnPurchasableStatus.AlreadySubsSubscribed.value

        // Ptv version of the debug toast; it returns at once unless MembershipManager.isTest is
        // set.
        fun debugForPopup(context: Context) {
            if(!MembershipManager.isTest) return

            // Differs from the Interactive chain in its statuses, but again each status string is
            // distinct, so one branch at most matches.
            val msg = if(isDifferentMarket() || isMultiSubscribe()) "[J] 팝업"
                        else {
                            // A null or unmatched status falls through every branch to "[???]".
                            if(isRequireLoginWhenPurchaseSubs()) "[W-1] 팝업"
                            else if(isScheduledSale()) "[L] 팝업"
                            else if(isReadyForDownUpGrade()) "[H] 팝업"
                            else if(isReadyForDownUpGradeFromOtherStore()) "[K] 팝업"
                            else if(isSubscribedFromOtherStores()) "[G] 팝업"
                            else if(isNotSupportedCountry()) "[A] 팝업"

                            else if(isSubscribedSubsTotalByOtherPidAndRequireLogin()) "[Z] 팝업"
                            else if(isSubscribedTotalSubsByOtherPid()) "[C-2] 팝업"
                            else if(isSubscribedTotalSubsByCurrentPidButCanPurchase()) "[D] 팝업"

                            else if (isSubscribedPtvSubsByOtherPidAndRequireLogin()) "[Z-3] 팝업"
                            else if (isSubscribedPtvSubsByOtherPid()) "[Z-2] 팝업"

                            else if(isAlreadySubsSubscribed()) "[E] 팝업"
                            else "[???] 팝업"
                        }

            // Same toast helper as the Interactive version.
            toast(context, msg)
        }

        /** ptv product purchase status **/
        enum class PurchasableStatus(val value: String): PurchaseStatus {
            /**
             * Same string as Interactive's DifferentMarket, so a status read for either kind maps
             * to the [J] code.
             */
            DifferentMarket("duplicated_purchase_different_market"),
            /**
             * Shares the "duplicate_subscribe" string with Interactive, and both kinds report it
             * as [J].
             */
            DuplicateSubscribe("duplicate_subscribe"),
            /**
             * Login is needed before a total-subs purchase on this product.
             */
            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"), // 현재 계정으로 로그인 필요
            /**
             * Purchase stays open although the current account already holds total-subs.
             */
            SubscribedTotalSubsByCurrentPidButCanPurchase("subscribed_total_subs_by_current_id_but_can_purchase"),
        }

        // Any status here means the product cannot be bought on this device.
        enum class UnPurchasableStatus(val value: String): PurchaseStatus {
            ScheduledSale("scheduled_for_sale"), // AOS 구매 불가: 예외 처리
            ReadyForDownUpGrade("ready_for_down_up_grade"), // AOS 구매 불가 / 현재 사용자가 구독 중이며 업/다운그레이드 set up 중 : 예외 처리
            /**
             * Paired with SubscribedFromOtherStores below: both concern a subscription held in a
             * different store.
             */
            ReadyForDownUpGradeFromOtherStore("ready_for_down_up_grade_from_other_store"),
            SubscribedFromOtherStores("subscribed_from_other_stores"), // 다른 마켓에서 구매 : 예외 처리

            /**
             * Shown as the [A] popup in debugForPopup.
             */
            NotSupportedCountry("not_supported_country"),
            SubscribedTotalSubsByOtherPidAndRequireLogin("subscribed_total_subs_by_other_pid_and_require_login"), // Need to check other Pid again / Subscribe (login) + Purchase not
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"), //  다른 사용자 id로 autoSub 구매 했을 때
            /**
             * Ptv-subs held by another id, with a login needed; maps to [Z-3].
             */
            SubscribedPtvSubsByOtherPidAndRequireLogin("subscribed_ptv_subs_by_other_pid_and_require_login"),
            /**
             * Ptv-subs held by another id without the login case; maps to [Z-2].
             */
            SubscribedPtvSubsByOtherPid("subscribed_ptv_subs_by_other_pid"),
            /**
             * The [E] popup.
             */
            AlreadySubsSubscribed("already_subs_subscribed")    // 현재 사용자의 autoSubs 구매
        }
    }

    /**
     * Badge strings the server may send; None names the no-badge value.
     */
    enum class Badge(val value: String) {
        Recommend("recommend"),
        Sale("sale"),
        Event("event"),
        Popular("popular"),
        None("none")
    }

}

/**
 * Returns every main sku followed by every original-price sku, skipping products with no InApp
 * entry. Example: products with skus (a, a0) and (b, none) give [a, b, a0]. Duplicates are kept,
 * so a sku used by two products appears twice.
 */
fun List<Product>.allSkus(): List<String> {
    // An empty list returns a shared empty list instead of a new ArrayList.
    if (this.isEmpty()) return emptyList()

    val skuIds = arrayListOf<String>()

    // get main sale sku ids
    this.mapNotNull { it.inApp?.sku }.let {
        // Main skus go first, so the order of the result follows the two passes rather than the
        // products.
        skuIds.addAll(it)
    }

    // get origin sale sku ids
    this.mapNotNull { it.originalPriceInApp?.sku }.let {
        skuIds.addAll(it)
    }

    // Returned as List, though the object underneath is the mutable ArrayList built here.
    return skuIds
}

/**
 * Fills each product's saleDetail and originalDetail from store details whose sku matches,
 * changing the products in place and returning nothing. A field already set is kept, so of
 * duplicate matching details the first one wins, and calling this again adds only the details
 * still missing.
 */
fun List<Product>?.mergePrice(items: List<SkuDetail>) {
    // A null or empty product list is a no-op, as is an empty detail list on the next line.
    if (this.isNullOrEmpty()) return
    if (items.isEmpty()) return

    // Products times details: 50 products and 20 details make 1000 comparisons.
    for (product in this) {
        for (item in items) {

            // set main price
            if (product.inApp?.sku == item.sku && product.saleDetail == null) {
                product.saleDetail = item
                // When one detail matches both skus of a product, the continue leaves
                // originalDetail unset for that detail, so only saleDetail is filled from it.
                continue
            }

            // set origin price
            if (product.originalPriceInApp?.sku == item.sku && product.originalDetail == null) {
                // Reached only when the main-price check above did not match.
                product.originalDetail = item
                continue
            }
        }
    }
}

/**
 * Null or empty gives false; otherwise true as soon as any product reports a total-subs
 * subscription on any account.
 */
fun List<Product>?.hasTotalSubs(): Boolean {
    if (this.isNullOrEmpty()) return false

    // Stops at the first hit, so later products are not read.
    for (product in this) {
        if (product.isBindingTotalSubsByAnyId()) {
            return true
        }
    }

    return false
}

/**
 * True if some product is total-subs held by an account other than the current one.
 */
fun List<Product>?.hasTotalSubsInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        if (product.isBindingTotalSubsByOtherId()) {
            return true
        }
    }

    return false
}

/**
 * True if some product is total-subs held by the current account.
 */
fun List<Product>?.hasTotalSubsInCurrentId(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        if (product.isBindingTotalSubsByCurrentId()) {
            return true
        }
    }

    return false
}


/**
 * Limited to Ptv lists, since the ptv-subs checks exist only on Ptv.
 */
fun List<Product.Ptv>?.hasPtvSubs(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        if (product.isBindingPtvSubsByAnyId()) {
            return true
        }
    }

    return false
}

/**
 * True if some Ptv product is a "subs" subscription held by a different account.
 */
fun List<Product.Ptv>?.hasPtvSubsInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        if (product.isBindingPtvSubsByOtherId()) {
            return true
        }
    }

    return false
}

/**
 * Checks both subscription types per product, so a list with either held by another account
 * returns true.
 */
fun List<Product.Ptv>?.hasAnySubsInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        // A product has one type, so at most one side of this or can be true for it.
        if (product.isBindingPtvSubsByOtherId() || product.isBindingTotalSubsByOtherId()) {
            return true
        }
    }

    return false
}

/**
 * True if some Ptv product is a "subs" subscription held by the current account.
 */
fun List<Product.Ptv>?.hasPtvSubsInCurrentId(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        if (product.isBindingPtvSubsByCurrentId()) {
            return true
        }
    }

    return false
}

/**
 * Interactive-only: true if some product is an nc-item held by a different account.
 */
fun List<Product.Interactive>?.hasNcItemInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false

    for (product in this) {
        // Uses isBindingNcItemByOtherId, which exists only on Interactive.
        if (product.isBindingNcItemByOtherId()) {
            return true
        }
    }

    return false
}

/**
 * Returns the first product whose main inApp sku equals the given sku, typed as the list's element
 * type; originalPriceInApp skus are not searched, so a sku found only there gives null.
 */
fun <T: Product> List<T>?.getProduct(sku: String): T? {
    // A null or empty list gives null, as does a list with no match.
    if (this.isNullOrEmpty()) return null
    for (item in this) {
        if (item.inApp?.sku == sku) {
            // Earlier products win when several share the same main sku.
            return item
        }
    }
    return null
}
