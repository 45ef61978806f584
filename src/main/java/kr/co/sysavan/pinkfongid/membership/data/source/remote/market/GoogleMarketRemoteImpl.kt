/*
 * Turns the callback-based MarketManager operations for restore, subscription and in-app purchase,
 * SKU detail lookup and consume into suspend functions. Each method builds a Google params object
 * whose callback logs the market result and resumes the suspended coroutine with it, and then
 * hands those params to MarketManager. Every method except purchaseSubs catches any Exception
 * raised while suspended and returns Result.error(State.HttpRequestTimeout). The log line in those
 * catch blocks prints Config.timeout.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.util.Common

/**
 * Implements MarketRemote for the Google market by delegating every call to the injected
 * MarketManager.
 */
class GoogleMarketRemoteImpl(
    private val marketManager: MarketManager
) : MarketRemote {
    suspend override fun restore(): Result<IAPReceipts> {
        // Restore
        Common.log("[Restore from market] start")
        return try {
            // The coroutine stays suspended until MarketManager invokes the callback, and the
            // callback must fire exactly once, because a second resume on the same continuation
            // throws IllegalStateException.
            suspendCancellableCoroutine { continuation ->
                val params = RestoreParams.Google.Builder()
                    .setCallback {
                        Common.log("[Restore from market] result :$it")
                        continuation.resume(it)
                    }.build()
                // The callback is registered before this call, so a result delivered synchronously
                // still resumes the continuation.
                marketManager.restoreInappPurchases(params)
            }
        } catch (e: Exception) {
            // CancellationException is an Exception subclass, so cancelling the waiting coroutine,
            // for example through a caller's withTimeout, also ends up here and is reported as a
            // timeout.
            e.printStackTrace()
            Common.log("[Restore from market] time out! ${Config.timeout}")
            Result.error(State.HttpRequestTimeout)
        }
    }

    suspend override fun purchaseSubs(params: PurchaseParams): Result<IAPReceipts> {
        // A PurchaseParams of any other subtype throws IllegalArgumentException before anything is
        // logged or sent to the market.
        require(params is PurchaseParams.Google.Subs)
        // Purchase with market
        Common.log("[Purchase subs] start")
        // This call has no try/catch, so any exception, including cancellation, propagates to the
        // caller instead of becoming a Result.error.
        return suspendCancellableCoroutine { continuation ->
            val newParams = MarketPurchaseParams.Google.Subs.Builder(params.activity)
                .setCallback {
                    Common.log("[Purchase subs] result :$it")
                    continuation.resume(it)
                }
                .setSku(params.sku)
                .setOldReceipt(params.oldReceipt)
                .build()
            // Subscriptions go through purchaseInapp, using the Subs params that also carry the
            // previous receipt.
            marketManager.purchaseInapp(newParams)
        }
    }

    suspend override fun purchaseInApp(params: PurchaseParams): Result<IAPReceipts> {
        require(params is PurchaseParams.Google.GoogleInApp)
        // Only NonConsume is routed to a purchase, and any other GoogleInApp subtype throws
        // NotImplementedError.
        return when (params) {
            is PurchaseParams.Google.NonConsume -> purchaseNonConsume(params)
            else -> throw NotImplementedError()
        }
    }

    /**
     * Purchase nc-item
     * @param params
     */
    private suspend fun purchaseNonConsume(params: PurchaseParams.Google.NonConsume): Result<IAPReceipts> {
        Common.log("[Purchase nc-item] start")
        return try {
            suspendCancellableCoroutine { continuation ->
                val newParams = MarketPurchaseParams.Google.NonConsume.Builder(params.activity)
                    .setCallback { marketResult ->
                        Common.log("[Purchase nc-item] result : $marketResult")
                        continuation.resume(marketResult)
                    }
                    .setSku(params.sku)
                    .build()
                marketManager.purchaseInapp(newParams)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Common.log("[Purchase nc-item] time out! ${Config.timeout}")
            Result.error(State.HttpRequestTimeout)
        }
    }

    suspend override fun <T : Request> getSkuDetails(request: T): Result<List<SkuDetail>> {
        // The generic request must be SkuDetailRequest.Google, and its skuList and type are copied
        // into the market params.
        require(request is SkuDetailRequest.Google)
        Common.log("[Load sku details] start")
        return try {
            suspendCancellableCoroutine { continuation ->
                val params = SkuDetailParams.Google.Builder()
                    .setCallback {
                        Common.log("[Load sku details] result : $it")
                        continuation.resume(it)
                    }.setSkuList(request.skuList)
                    .setType(request.type)
                    .build()
                marketManager.getSkuDetails(params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Common.log("[Load sku details] time out! ${Config.timeout}")
            Result.error(State.HttpRequestTimeout)
        }
    }

    suspend override fun consume(sku: String): Result<ConsumeResult> {
        Common.log("[Consume] $sku start")
        return try {
            // The sku is used both to build the consume params and in every log line, so failures
            // can be matched to the item.
            suspendCancellableCoroutine { continuation ->
                val params = ConsumeParams.Google.Builder(sku)
                    .setCallback {
                        Common.log("[Consume] $sku result : $it")
                        continuation.resume(it)
                    }.build()
                marketManager.consume(params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Common.log("[Consume] time out! ${Config.timeout}")
            Result.error(State.HttpRequestTimeout)
        }
    }
}
