/*
 * Registers Amazon purchase receipts with the membership service. The request must be a
 * ReceiptRequest, and its header map, market name, application id and Amazon receipt body go to
 * registerIAPReceipts through loadRemote. Verify, inherited from the base class, ends up here as
 * well.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.amazon

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.loadRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.BaseMembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.util.Common

internal class AmazonMembershipRemoteImpl(private val apiService: MembershipApiService) :
    BaseMembershipRemote(apiService) {

    override suspend fun <T : Request> register(request: T): Result<RegisterResponse> {
        require(request is ReceiptRequest)
        Common.log("[Receipts register] $request")
        return loadRemote {
            // The body is cast to IAPReceipts.Amazon inside the loadRemote block, so receipts from
            // another market fail there with ClassCastException.
            apiService.registerIAPReceipts(
                request.header.headerMap,
                request.marketName,
                request.applicationId,
                request.body as IAPReceipts.Amazon
            )
        }
    }
}
