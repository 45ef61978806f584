/*
 * fetchReceipt and fetchOwnedItem both suspend and yield the owned item list in a Result.
 * deleteOwnedItems yields the server's delete response type instead. isRegister, getFromLocal and
 * getRgToken do not suspend, and isRegister takes the receipts themselves rather than a Request.
 */
package kr.co.sysavan.pinkfongid.membership.repository.membership

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse

/** Owned items from the membership server, with the local cache as fallback. */
interface OwnedItemRepository {
    suspend fun <T : Request> fetchReceipt(request: T): Result<List<OwnedItem>>
    suspend fun <T : Request> fetchOwnedItem(request: T): Result<List<OwnedItem>>
    fun isRegister(iapReceipts: IAPReceipts): Boolean
    suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse>
    fun getFromLocal(): List<OwnedItem>
    fun getRgToken(): String?
    fun clearCache()
}
