/*
 * Wraps a Play Billing BillingClient so that purchases, SKU queries, acknowledgement, history and
 * consumption can be awaited from coroutines. Every public call first runs connectError, which
 * connects only when the client is not ready and turns a failed setup into that call's error
 * result. Callback APIs are bridged with suspendCancellableCoroutine. The purchase flow is the
 * exception: its answer arrives through this class's PurchasesUpdatedListener, so
 * launchBillingFlow parks its continuation in pendingFlow for onPurchasesUpdated to resume.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Each holder pairs the BillingResult with the callback's data; these methods set the data to null
 * when connecting or launching fails.
 */
data class PurchaseFlowResult(val billingResult: BillingResult, val purchases: List<Purchase>?)
data class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)
data class PurchaseHistoryResult(val billingResult: BillingResult, val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?)
data class ConsumeWithResult(val billingResult: BillingResult, val purchaseToken: String?)

/**
 * Owns the BillingClient, connects on demand and turns its listener callbacks into suspend calls.
 */
class BillingClientLifecycle(context: Context) : PurchasesUpdatedListener {

    /**
     * Both SKU types, in this order, key the maps returned by the purchase and history queries.
     */
    private val types = listOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS)

    /**
     * The application context keeps the client from holding an Activity, and the builder enables
     * pending purchases.
     */
    private val client = BillingClient.newBuilder(context.applicationContext)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    /** The billing flow waiting for onPurchasesUpdated. */
    private var pendingFlow: CancellableContinuation<PurchaseFlowResult>? = null

    /** Connects when not ready; answers the failed setup result, or null once connected. */
    private suspend fun connectError(): BillingResult? {
        if (client.isReady) return null
        return suspendCancellableCoroutine { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // takeIf maps OK to null, so callers read null as connected and anything else
                    // as the failure to report.
                    continuation.resume(billingResult.takeIf { it.responseCode != BillingClient.BillingResponseCode.OK })
                }

                override fun onBillingServiceDisconnected() {}
            })
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Updates that arrive with no waiting flow are dropped. Clearing pendingFlow before
        // resuming means one flow is resumed only once.
        val flow = pendingFlow ?: return
        pendingFlow = null
        flow.resume(PurchaseFlowResult(billingResult, purchases))
    }

    suspend fun launchBillingFlow(activity: Activity, params: BillingFlowParams): PurchaseFlowResult {
        connectError()?.let { return PurchaseFlowResult(it, null) }
        return suspendCancellableCoroutine { continuation ->
            pendingFlow = continuation
            val result = client.launchBillingFlow(activity, params)
            // When the launch itself fails, no purchase update will follow. The continuation is
            // detached and resumed here with the launch result.
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                pendingFlow = null
                continuation.resume(PurchaseFlowResult(result, null))
            }
        }
    }

    suspend fun querySkuDetails(params: SkuDetailsParams): SkuDetailsResult {
        connectError()?.let { return SkuDetailsResult(it, null) }
        return suspendCancellableCoroutine { continuation ->
            client.querySkuDetailsAsync(params) { result, list -> continuation.resume(SkuDetailsResult(result, list)) }
        }
    }

    /** Owned purchases of both SKU types, acknowledging those not yet acknowledged; null when not connected. */
    suspend fun queryPurchasesAndAcknowledge(): Map<String, Purchase.PurchasesResult>? {
        if (connectError() != null) return null
        // Acknowledgement runs inside the mapping, one awaited call per unacknowledged purchase.
        // Its results are not kept, so each returned PurchasesResult is the query taken before
        // acknowledging.
        return types.associateWith { type ->
            client.queryPurchases(type).also { result ->
                result.purchasesList?.filterNot { it.isAcknowledged }?.forEach { acknowledge(it.purchaseToken) }
            }
        }
    }

    private suspend fun acknowledge(purchaseToken: String): BillingResult = suspendCancellableCoroutine { continuation ->
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
        client.acknowledgePurchase(params) { continuation.resume(it) }
    }

    suspend fun fullQueryPurchaseHistory(): Map<String, PurchaseHistoryResult> {
        val error = connectError()
        // A setup failure is still mapped for both types, each holding that error and no records,
        // so the map always has two entries.
        return types.associateWith { type ->
            if (error != null) return@associateWith PurchaseHistoryResult(error, null)
            suspendCancellableCoroutine { continuation ->
                client.queryPurchaseHistoryAsync(type) { result, records ->
                    continuation.resume(PurchaseHistoryResult(result, records))
                }
            }
        }
    }

    /** Consumes the owned purchase of [sku]; null when not connected or nothing of it is owned. */
    suspend fun consumeWith(sku: String): ConsumeWithResult? {
        if (connectError() != null) return null
        // Owned purchases of both types are searched in order and the first matching sku wins, so
        // an INAPP purchase is found before a SUBS one with the same sku.
        val purchase = types.flatMap { client.queryPurchases(it).purchasesList.orEmpty() }
            .find { it.sku == sku } ?: return null
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        return suspendCancellableCoroutine { continuation ->
            client.consumeAsync(params) { result, token -> continuation.resume(ConsumeWithResult(result, token)) }
        }
    }
}
