/*
 * Implements MarketRepository on top of a MarketRemote, which does the store work, while this
 * class only routes calls and reshapes results. Purchases branch on the runtime PurchaseParams
 * subtype: Google subscriptions and Google in-app items go through the helper methods, and Amazon
 * goes straight to the remote. Detail lookups and consume pass through unchanged.
 */
package kr.co.sysavan.pinkfongid.membership.repository.market

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest
import kr.co.sysavan.pinkfongid.membership.data.source.remote.market.MarketRemote

class MarketRepositoryImpl(
    private val remote: MarketRemote
) : MarketRepository {

    override suspend fun fetchReceipt()
            : Result<IAPReceipts> {
        // A success from restore is rewrapped as a new success holding the same data, and an error
        // result is returned as it is.
        return when (val result = remote.restore()) {
            is Result.Success -> Result.success(result.data)
            is Result.Error -> result
        }
    }

    override suspend fun <T : PurchaseParams> purchase(
        params: T
    ): Result<IAPReceipts> {
        // Any PurchaseParams subtype not matched below yields an UnknownError result without
        // calling the remote.
        return when (params) {
            is PurchaseParams.Google.Subs -> purchaseSubs(params)
            is PurchaseParams.Google.GoogleInApp -> purchaseInApp(params)
            is PurchaseParams.Amazon -> remote.purchaseInApp(params)
            else -> Result.error(State.UnknownError)
        }
    }

    internal suspend fun <T : PurchaseParams> purchaseSubs(
        params: T
    ) = when (val result = remote.purchaseSubs(params)) {
        is Result.Success -> Result.success(result.data)
        is Result.Error -> result
    }

    internal suspend fun <T : PurchaseParams> purchaseInApp(
        params: T
    ) = when (val result = remote.purchaseInApp(params)) {
        is Result.Success -> Result.success(result.data)
        is Result.Error -> result
    }

    override suspend fun <T : SkuDetailRequest> getSkuDetails(
        request: T
    ): Result<List<SkuDetail>> {
        return remote.getSkuDetails(request)
    }

    /**
     * This is not part of MarketRepository, so callers need a MarketRepositoryImpl reference to
     * reach it.
     */
    suspend fun consume(
        sku: String
    ): Result<ConsumeResult> {
        return remote.consume(sku)
    }
}
