/*
 * fetchOwnedItems, sync and purchase suspend and yield the owned item list in a Result. logout
 * answers with a plain Boolean. getOwnedItemsFromLocal and getRgToken read without suspending or
 * wrapping.
 */
package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams

/** Owned items, sync, purchase and logout for MembershipManager. */
interface MembershipUseCase {
    suspend fun fetchOwnedItems(): Result<List<OwnedItem>>
    suspend fun sync(): Result<List<OwnedItem>>
    suspend fun <T : PurchaseParams> purchase(params: T): Result<List<OwnedItem>>
    suspend fun logout(): Boolean
    fun getOwnedItemsFromLocal(): List<OwnedItem>
    fun getRgToken(): String?
    fun clearCache()
}
