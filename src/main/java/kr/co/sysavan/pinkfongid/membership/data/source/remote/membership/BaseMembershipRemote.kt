/*
 * Holds the membership calls shared across markets. Each call checks the request type, logs it,
 * and runs the service call inside loadRemote to get a Result. Registration is left to subclasses,
 * and verify simply forwards to it.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.DeleteOwnedItemsRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.loadRemote
import kr.co.sysavan.pinkfongid.membership.util.Common

internal abstract class BaseMembershipRemote(private val apiService: MembershipApiService) :
    MembershipRemote {

    /**
     * Verification reuses the subclass's register, so both accept the same request type and return
     * the same response.
     */
    override suspend fun <T : Request> verify(request: T): Result<RegisterResponse> {
        return register(request)
    }

    override suspend fun <T : Request> getOwnedItems(request: T): Result<OwnedItemResponse> {
        // Any other request type throws IllegalArgumentException here, before and outside the
        // loadRemote block.
        require(request is OwnedItemRequest)
        return loadRemote {
            // A null rgToken selects the header-authenticated endpoint; otherwise the rg-token
            // endpoint is used and no header map is sent.
            when (request.rgToken) {
                null -> {
                    Common.log("[Load owned items] with access token $request")
                    apiService.getOwnedIAPItems(
                        request.header.headerMap,
                        request.marketName,
                        request.applicationId
                    )
                }
                else -> {
                    Common.log("[Load owned items] with rg token $request")
                    apiService.getOwnedIAPItemsWithRgToken(
                        request.marketName,
                        request.applicationId,
                        request.rgToken
                    )
                }
            }
        }
    }

    override suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse> {
        // This is the same type check as for owned items, and it also runs before loadRemote.
        require(request is DeleteOwnedItemsRequest)
        Common.log("[Delete owned items] with rg token $request")
        return loadRemote {
            // The market name is read from Market.current at call time rather than taken from the
            // request.
            apiService.deleteOwnedItems(
                Market.current.marketName,
                request.rgToken,
                // An owner id of 0 is sent as no owner id
                request.ownerId.takeIf { it != 0L }
            )
        }
    }
}
