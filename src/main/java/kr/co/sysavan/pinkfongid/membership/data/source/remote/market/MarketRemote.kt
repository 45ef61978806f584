/*
 * Declares the store-side operations as suspend functions that each return a Result: fetching sku
 * details for a request, buying an in-app item or a subscription from purchase params, restoring
 * receipts and consuming a sku.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.market

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.Request

interface MarketRemote {
    suspend fun <T : Request> getSkuDetails(request: T): Result<List<SkuDetail>>
    suspend fun purchaseInApp(params: PurchaseParams): Result<IAPReceipts>
    suspend fun purchaseSubs(params: PurchaseParams): Result<IAPReceipts>
    suspend fun restore(): Result<IAPReceipts>
    suspend fun consume(sku: String): Result<ConsumeResult>
}
