/*
 * Declares the store operations for purchasing, fetching SKU details, consuming and restoring
 * purchases. Each takes a parameter object and returns Unit, so results cannot come back through
 * the return value.
 */
package kr.co.sysavan.pinkfongid.membership

import kr.co.sysavan.pinkfongid.membership.data.param.ConsumeParams
import kr.co.sysavan.pinkfongid.membership.data.param.MarketPurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.RestoreParams
import kr.co.sysavan.pinkfongid.membership.data.param.SkuDetailParams

interface MarketManager {
    fun purchaseInapp(params: MarketPurchaseParams)
    fun getSkuDetails(params: SkuDetailParams)
    fun consume(params: ConsumeParams)
    fun restoreInappPurchases(params: RestoreParams)
}
