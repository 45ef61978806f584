/*
 * Wraps Google Play Billing purchases, product lookups, purchase restore and consumption behind
 * callback-style calls. Each entry point launches a coroutine on a main-thread scope and calls
 * suspending methods on BillingClientLifecycle. It maps the Play response code to a State through
 * responseCodeAsState and converts library objects into the app's receipt or detail types. It then
 * hands a Result to the optional callback on the params. Purchases first resolve the SKU's
 * details, then build BillingFlowParams and launch the flow with the caller's activity.
 */
package kr.co.sysavan.pinkfongid.membership_google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.IAPReceiptData
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams

class GoogleBillingHelper(
    internal val lifecycle: BillingClientLifecycle,
) {

    /**
     * Every coroutine here starts on the main dispatcher, so callbacks are invoked on the main
     * thread. Lookups that use withContext(Dispatchers.IO) return to main before the callback
     * runs.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    fun purchase(params: MarketPurchaseParams.Google) {
        // Only the Subs and NonConsume subtypes are handled. Any other Google purchase params
        // throw NotImplementedError synchronously in the caller, before any coroutine starts.
        when (params) {
            is MarketPurchaseParams.Google.Subs -> purchaseSubs(params)
            is MarketPurchaseParams.Google.NonConsume -> purchaseNonConsume(params)
            else -> throw NotImplementedError()
        }
    }

    /**
     * Resolves the SKU, launches the subscription flow and reports the outcome. If the caller
     * supplies an old receipt, the new subscription replaces that one.
     */
    private fun purchaseSubs(params: MarketPurchaseParams.Google.Subs) = scope.launch {
        val skuDetail = getSkuDetail(params.sku, params.type).let {
            if (it is Result.Error) {
                params.callback?.invoke(it)
                // Ends the coroutine after reporting a lookup failure, so no billing flow is
                // launched for an unknown or unreachable SKU.
                return@launch
            }

            (it as Result.Success).data
        }

        val billingFlowParams = createBillingParamsForSubs(skuDetail, params.oldReceipt)
        val purchaseResult = lifecycle.launchBillingFlow(params.activity, billingFlowParams)

        val responseCode = purchaseResult.billingResult.responseCode
        val purchases = purchaseResult.purchases
        
        // A response of OK yields a success carrying the returned purchases as receipts. Any other
        // code becomes an error with its mapped state. For example, USER_CANCELED gives
        // Result.error(State.PurchaseUserCanceled).
        val result = responseCodeAsState(responseCode).let {
            when (it) {
                State.Ok -> if (isBillingResultFail(responseCode)) {
                    Result.error(responseCodeAsState(responseCode))
                } else {
                    // A null purchase list still counts as success, with an empty receipt list.
                    Result.success(purchasesAsReceipts(purchases, params.type))
                }
                else -> Result.error(it)
            }
        }

        params.callback?.invoke(result)
    }

    /**
     * Same sequence as purchaseSubs, but the flow is built from the SKU details alone, with no
     * replacement of an older purchase.
     */
    private fun purchaseNonConsume(params: MarketPurchaseParams.Google.NonConsume) = scope.launch {
        val skuDetail = getSkuDetail(params.sku, params.type).let {
            if (it is Result.Error) {
                params.callback?.invoke(it)
                return@launch
            }

            (it as Result.Success).data
        }

        val billingFlowParams = createBillingParamsForInApp(skuDetail)
        val purchaseResult = lifecycle.launchBillingFlow(params.activity, billingFlowParams)

        val responseCode = purchaseResult.billingResult.responseCode
        val purchases = purchaseResult.purchases

        val result = responseCodeAsState(responseCode).let {
            when (it) {
                State.Ok -> if (isBillingResultFail(responseCode)) {
                    Result.error(responseCodeAsState(responseCode))
                } else {
                    Result.success(purchasesAsReceipts(purchases, params.type))
                }
                else -> Result.error(it)
            }
        }

        params.callback?.invoke(result)
    }

    /**
     * Queries a one-element list and keeps only the entry whose sku equals the requested one. An
     * OK response that lacks that SKU becomes State.InvalidItem rather than a success.
     */
    private suspend fun getSkuDetail(sku: String, type: String) =
        getSkuDetails(listOf(sku), type).run r@{
            if (this is Result.Error) return@r this

            val skuDetail = (this as Result.Success).data.firstOrNull { sku == it.sku }
            if (skuDetail != null) Result.success(skuDetail) else Result.error(State.InvalidItem)
        }

    /**
     * A non-OK response becomes an error with the mapped state. An OK response with a null details
     * list becomes State.UnknownError.
     */
    private suspend fun getSkuDetails(skuList: List<String>, type: String) = SkuDetailsParams.newBuilder()
        .setSkusList(skuList)
        .setType(type)
        .build()
        .run { lifecycle.querySkuDetails(this) }
        .run r@{
            val responseCode = this.billingResult.responseCode
            if (isBillingResultFail(responseCode)) {
                return@r Result.error(
                    responseCodeAsState(
                        responseCode
                    )
                )
            }
            val result = this.skuDetailsList
            if (result != null) Result.success(result) else Result.error(State.UnknownError)
        }

    /**
     * Unlike getSkuDetails, this public lookup runs the query in the IO context and accepts many
     * SKUs. It returns app-level SkuDetail.Google copies instead of library objects.
     */
    fun getSkuDetailsAsync(params: SkuDetailParams.Google) {
        scope.launch {
            val skuDetailsResult = withContext(Dispatchers.IO) {
                SkuDetailsParams.newBuilder()
                    .setSkusList(params.skuList)
                    .setType(params.type)
                    .build().let {
                        lifecycle.querySkuDetails(it)
                    }
            }

            // Every failing response code is reported here as State.InvalidItem. For example,
            // SERVICE_DISCONNECTED yields InvalidItem here, whereas getSkuDetails would map it to
            // GoogleBillingUnavailable.
            if (isBillingResultFail(skuDetailsResult.billingResult.responseCode)) {
                params.callback?.invoke(Result.error(State.InvalidItem))
                return@launch
            }

            val skuDetailsList = skuDetailsResult.skuDetailsList
            if (skuDetailsList == null) {
                params.callback?.invoke(Result.error(State.UnknownError))
                return@launch
            }

            params.callback?.invoke(
                Result.success(
                    skuDetailsList.map {
                        // Copies each SkuDetails property one to one, so callers never hold Play
                        // library types.
                        SkuDetail.Google(
                            description = it.description,
                            freeTrialPeriod = it.freeTrialPeriod,
                            iconUrl = it.iconUrl,
                            introductoryPrice = it.introductoryPrice,
                            introductoryPriceAmountMicros = it.introductoryPriceAmountMicros,
                            introductoryPriceCycles = it.introductoryPriceCycles,
                            introductoryPricePeriod = it.introductoryPricePeriod,
                            originalJson = it.originalJson,
                            originalPrice = it.originalPrice,
                            originalPriceAmountMicros = it.originalPriceAmountMicros,
                            price = it.price,
                            priceAmountMicros = it.priceAmountMicros,
                            priceCurrencyCode = it.priceCurrencyCode,
                            sku = it.sku,
                            subscriptionPeriod = it.subscriptionPeriod,
                            title = it.title,
                            type = it.type
                        )
                    }
                )
            )
        }
    }

    private fun createBillingParamsForInApp(skuDetail: SkuDetails) = BillingFlowParams.newBuilder()
        .setSkuDetails(skuDetail)
        .build()

    /**
     * Without an old receipt this gives the same params as createBillingParamsForInApp.
     */
    private fun createBillingParamsForSubs(
        skuDetail: SkuDetails,
        oldReceipt: OldReceipt.Google?,
    ) = BillingFlowParams.newBuilder().apply {
        setSkuDetails(skuDetail)
        if (oldReceipt != null) {
            // Passing the old SKU and its purchase token makes the flow a replacement of that
            // existing subscription rather than an independent new one.
            setOldSku(oldReceipt.sku, oldReceipt.token)
            // With IMMEDIATE_WITH_TIME_PRORATION, the Play library switches the subscription at
            // once and credits the unused time of the old one.
            setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION)
        }
    }.build()

    /**
     * Every receipt is tagged with the type that was requested for the flow, not a type read from
     * the purchase itself.
     */
    private fun purchasesAsReceipts(purchases: List<Purchase>?, type: String): IAPReceipts {
        return purchases?.map {
            IAPReceipt.Google(
                sku = it.sku,
                token = it.purchaseToken,
                skuType = type,
                orderId = it.orderId,
                purchaseTime = it.purchaseTime,
                developerPayload = it.developerPayload
            )
        }.let {
            // A null purchase list becomes an empty list before wrapping, so callers always
            // receive an IAPReceipts value.
            it ?: emptyList()
        }.run {
            IAPReceiptData.Google(this)
        }.run {
            IAPReceipts.Google(this)
        }
    }

    /**
     * The lifecycle returns a map keyed by SKU type, and each key becomes the skuType of that
     * entry's receipts. A null map means no purchases could be read and falls through to the
     * PurchaseUnavailable report below.
     */
    fun cachedQueryPurchaseHistory(params: RestoreParams.Google) = scope.launch {

        lifecycle.queryPurchasesAndAcknowledge()?.run r@{

            // The result is a success only if every type's query returned OK. An empty map passes
            // this check and yields an empty receipt list.
            val result = if (all { it.value.responseCode == BillingClient.BillingResponseCode.OK }) {
                Result.success(
                    mapNotNull { entry ->

                        val type = entry.key
                        entry.value.purchasesList?.map {
                            IAPReceipt.Google(
                                sku = it.sku,
                                token = it.purchaseToken,
                                skuType = type,
                                orderId = it.orderId,
                                purchaseTime = it.purchaseTime,
                                developerPayload = it.developerPayload
                            )
                        }
                    }.flatten().run {
                        IAPReceiptData.Google(this)
                    }.run {
                        IAPReceipts.Google(this)
                    }
                )
            } else {
                Result.error(
                    responseCodeAsState(
                        this.values.find { it.responseCode != BillingClient.BillingResponseCode.OK }!!
                            .billingResult.responseCode
                    )
                )
            }

            params.callback?.invoke(result)
            // Leaves the coroutine so the fallback error below is not also sent.
            return@launch
        }

        // Reached only when queryPurchasesAndAcknowledge returned null.
        params.callback?.invoke(Result.error(State.PurchaseUnavailable))
    }

    /**
     * Uses the lifecycle's full purchase history per type, queried in the IO context. This path
     * differs from the cached query, which reads current purchases and acknowledges them.
     */
    fun fullQueryPurchaseHistory(params: RestoreParams.Google) = scope.launch {

        val fullHistories = withContext(Dispatchers.IO) {
            lifecycle.fullQueryPurchaseHistory()
        }

        // Same all-or-nothing rule as the cached query: a single non-OK type turns the whole
        // result into an error carrying that type's mapped code.
        val result = if (fullHistories.all { it.value.billingResult.responseCode == BillingClient.BillingResponseCode.OK }) {
            Result.success(fullHistories.map { entry ->

                val type = entry.key

                entry.value.purchaseHistoryRecordList?.map {
                    // History records carry no order id, so orderId is always null on this path.
                    IAPReceipt.Google(
                        sku = it.sku,
                        token = it.purchaseToken,
                        skuType = type,
                        orderId = null,
                        purchaseTime = it.purchaseTime,
                        developerPayload = it.developerPayload
                    )
                }
            }.filterNotNull().flatten().run {
                IAPReceiptData.Google(this)
            }.run {
                IAPReceipts.Google(this)
            })
        } else {
            Result.error(
                responseCodeAsState(
                    fullHistories.values
                        .find { it.billingResult.responseCode != BillingClient.BillingResponseCode.OK }!!
                        .billingResult.responseCode
                )
            )
        }

        params.callback?.invoke(result)
    }

    /**
     * A null consume result is reported as State.PurchaseUnavailable.
     */
    fun consume(params: ConsumeParams.Google) = scope.launch {

        val consumeResult = withContext(Dispatchers.IO) {
            lifecycle.consumeWith(params.sku)
        }

        params.callback?.invoke(
            if (consumeResult == null) {
                Result.error(State.PurchaseUnavailable)
            } else {

                when (val state =
                    responseCodeAsState(consumeResult.billingResult.responseCode)) {
                    // ITEM_NOT_OWNED is treated as success alongside OK. The callback still
                    // receives the raw response code and debug message, so callers can tell the
                    // two cases apart.
                    State.Ok, State.GoogleItemNotOwned -> Result.success(
                        ConsumeResult.Google(
                            purchaseToken = consumeResult.purchaseToken,
                            responseCode = consumeResult.billingResult.responseCode,
                            debugMessage = consumeResult.billingResult.debugMessage
                        )
                    )
                    else -> Result.error(state)
                }
            }
        )
    }

    /**
     * Any code not listed, such as ERROR or DEVELOPER_ERROR, maps to State.PurchaseUnavailable.
     * Only OK maps to State.Ok.
     */
    internal fun responseCodeAsState(responseCode: Int) = when (responseCode) {
        BillingClient.BillingResponseCode.OK -> State.Ok
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> State.InvalidItem
        BillingClient.BillingResponseCode.USER_CANCELED -> State.PurchaseUserCanceled
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> State.ItemAlreadyPurchased
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> State.GoogleItemNotOwned
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> State.GoogleBillingUnavailable
        else -> State.PurchaseUnavailable
    }

    /**
     * Every code other than OK counts as a failure, including ITEM_ALREADY_OWNED and
     * USER_CANCELED.
     */
    internal fun isBillingResultFail(responseCode: Int) =
        responseCode != BillingClient.BillingResponseCode.OK
}
