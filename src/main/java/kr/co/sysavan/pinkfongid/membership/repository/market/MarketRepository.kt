/*
 * Declares suspending operations to restore stored receipts, start a purchase and look up product
 * details, each returning its outcome wrapped in a Result.
 */
package kr.co.sysavan.pinkfongid.membership.repository.market

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.SkuDetailRequest

interface MarketRepository {
    suspend fun fetchReceipt()
            : Result<IAPReceipts>

    /**
     * The generic bound accepts any PurchaseParams subtype, and implementations pick the store
     * flow from it.
     */
    suspend fun <T : PurchaseParams> purchase(params: T)
            : Result<IAPReceipts>

    suspend fun <T : SkuDetailRequest> getSkuDetails(request: T)
            : Result<List<SkuDetail>>
}
