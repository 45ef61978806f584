/*
 * Every work call returns Unit and answers through the callback in its params, or through onResult
 * for logoutAndSync. Only getOwnedItemsFromLocal and getPermissions return their values directly.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.OwnedItemParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams

/** What MembershipManager runs; results come back through the params' callbacks. */
interface MembershipHelper {
    fun getOwnedItems(params: OwnedItemParams)
    fun getOwnedItemsFromLocal(): List<OwnedItem>
    fun getPermissions(): List<String>
    fun purchase(params: PurchaseParams)
    fun sync(params: SyncParams)
    fun logoutAndSync(onResult: (Result<List<OwnedItem>>) -> Unit)
    fun cancelAll()
}
