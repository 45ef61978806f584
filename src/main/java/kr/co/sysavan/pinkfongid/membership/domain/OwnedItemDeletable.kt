/*
 * Declares how a user's owned items are deleted. The Google variant adds a call that takes a sku
 * and deletes with consume. Both report a DeleteOwnedItemsResponse wrapped in Result.
 */
package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse

interface OwnedItemDeletable {
    suspend fun deleteOwnedItems(): Result<DeleteOwnedItemsResponse>

    interface Google : OwnedItemDeletable {
        suspend fun deleteOwnedItemsWithConsume(sku: String): Result<DeleteOwnedItemsResponse>
    }
}
