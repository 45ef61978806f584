package kr.co.sysavan.pinkfongid.membership.data.source.local.membership

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem

/** Local copy of the owned items and the tokens of the last receipt registration. */
interface MembershipCache {
    /**
     * Nullable as well as a list, so "nothing cached" can be told apart from "owns nothing".
     */
    var ownedItems: List<OwnedItem>?
    var rgToken: String?
    var tokenHash: String?
    var offlineExpiresDate: Long
    fun isRegister(tokenHash: String): Boolean
    fun clear()
}
