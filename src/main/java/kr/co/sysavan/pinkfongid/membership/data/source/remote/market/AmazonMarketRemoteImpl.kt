/*
 * Adapts the callback-based MarketManager for Amazon to suspend functions returning Result. Each
 * call builds market params carrying a callback, hands them to the manager, and suspends in
 * suspendCancellableCoroutine until that callback resumes it with the market's value. Exceptions
 * raised while suspended are printed and turned into error Results. Subscription and in-app
 * purchases share one path, and consuming is not offered for this market.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kotlinx.coroutines.suspendCancellableCoroutine

import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest

internal class AmazonMarketRemoteImpl(private val marketManager: MarketManager) : MarketRemote {

    /**
     * Any failure here, whatever its cause, is reported as the HttpRequestTimeout state rather
     * than wrapping the exception as the other calls do.
     */
    override suspend fun restore(): Result<IAPReceipts> {
        return try {
            suspendCancellableCoroutine { continuation ->
                marketManager.restoreInappPurchases(
                    RestoreParams.Amazon.Builder()
                        .setCallback {
                            // The callback's receipts become the suspended call's return value.
                            continuation.resumeWith(kotlin.Result.success(it))
                        }
                        .setReset(true)
                        .build()
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Result.error(State.HttpRequestTimeout)
        }
    }

    override suspend fun purchaseSubs(params: PurchaseParams): Result<IAPReceipts> {
        return purchaseInternal(params)
    }

    override suspend fun purchaseInApp(params: PurchaseParams): Result<IAPReceipts> {
        return purchaseInternal(params)
    }

    private suspend fun purchaseInternal(params: PurchaseParams): Result<IAPReceipts> {
        return try {
            suspendCancellableCoroutine { continuation ->
                val purchaseParams = MarketPurchaseParams.Amazon(params.sku) {
                    continuation.resumeWith(kotlin.Result.success(it))
                }
                marketManager.purchaseInapp(purchaseParams)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Result.asError(e)
        }
    }

    override suspend fun <T : Request> getSkuDetails(request: T): Result<List<SkuDetail>> {
        // A request of another type fails here before the try, so the IllegalArgumentException
        // reaches the caller; past this check request is smart-cast, exposing skuList.
        require(request is SkuDetailRequest.Amazon)
        return try {
            suspendCancellableCoroutine { continuation ->
                val requestParams = SkuDetailParams.Amazon.Builder()
                    .setSkuList(request.skuList)
                    .setCallback {
                        continuation.resumeWith(kotlin.Result.success(it))
                    }.build()
                marketManager.getSkuDetails(requestParams)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Result.asError(e)
        }
    }

    override suspend fun consume(sku: String): Result<ConsumeResult> {
        // Always answers UnknownError without calling the market manager.
        return Result.error(State.UnknownError)
    }
}
