/*
 * Describes a product query. When omitted, the application id, market name and language default to
 * MembershipManager's id, the current Market's name and the default locale's language, read at
 * each construction.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import java.util.Locale

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Token

data class ProductRequest(
    val token: Token,
    val isPreLive: Boolean,
    val applicationId: String = MembershipManager.applicationId,
    val market: String = Market.current.marketName,
    val lang: String = Locale.getDefault().language
) : Request {
    /**
     * isPreLive true yields "test", false yields "live".
     */
    val preLiveStatus: String
        get() = if (isPreLive) "test" else "live"
}
