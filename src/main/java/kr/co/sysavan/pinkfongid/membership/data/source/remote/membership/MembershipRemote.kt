/*
 * Suspend calls to the membership server. Each takes any Request subtype and wraps its response in
 * Result. register and verify both yield RegisterResponse, so callers read either outcome the same
 * way. Which fields are sent depends on the request class passed.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse

/** Membership server calls: receipts and owned items. */
interface MembershipRemote {
    suspend fun <T : Request> register(request: T): Result<RegisterResponse>
    suspend fun <T : Request> verify(request: T): Result<RegisterResponse>
    suspend fun <T : Request> getOwnedItems(request: T): Result<OwnedItemResponse>
    suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse>
}
