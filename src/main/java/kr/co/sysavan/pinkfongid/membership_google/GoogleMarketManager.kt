/*
 * Connects the MarketManager interface to Google Play billing. It casts each params object to its
 * Google subtype and passes it to a GoogleBillingHelper built over one BillingClientLifecycle;
 * results go back through the params' callback.
 */
package kr.co.sysavan.pinkfongid.membership_google

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.MarketManager
import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams

/**
 * The Google Play MarketManager: hands each params object to GoogleBillingHelper, which answers
 * through the params' callback.
 */
class GoogleMarketManager(context: Context) : MarketManager {
    /**
     * One helper and one billing client serve every call made on this manager.
     */
    private val helper = GoogleBillingHelper(BillingClientLifecycle(context))

    override fun purchaseInapp(params: MarketPurchaseParams) {
        helper.purchase(params as MarketPurchaseParams.Google)
    }

    override fun getSkuDetails(params: SkuDetailParams) {
        helper.getSkuDetailsAsync(params as SkuDetailParams.Google)
    }

    override fun consume(params: ConsumeParams) {
        helper.consume(params as ConsumeParams.Google)
    }

    override fun restoreInappPurchases(params: RestoreParams) {
        params as RestoreParams.Google
        // isFullRestore selects the full history query; otherwise the helper's cached history
        // query is used.
        if (params.isFullRestore) helper.fullQueryPurchaseHistory(params) else helper.cachedQueryPurchaseHistory(params)
    }
}
