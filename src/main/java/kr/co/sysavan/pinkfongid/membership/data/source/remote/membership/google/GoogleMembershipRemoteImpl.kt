/*
 * Sends Google Play in-app purchase receipts to the membership server for registration. register
 * accepts any Request but needs a ReceiptRequest whose body holds Google receipts. The network
 * call runs inside loadRemote, which produces the Result<RegisterResponse>.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.google

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.loadRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.BaseMembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.util.Common

internal class GoogleMembershipRemoteImpl(private val apiService: MembershipApiService)
    : BaseMembershipRemote(apiService) {

    override suspend fun <T : Request> register(request: T): Result<RegisterResponse> {
        // A request of any other type fails here with IllegalArgumentException before logging or
        // any network call. Passing the check smart-casts request so its receipt fields can be
        // read below.
        require(request is ReceiptRequest)
        Common.log("[Receipts register] $request")
        return loadRemote {
            apiService.registerIAPReceipts(
                request.header.headerMap,
                request.marketName,
                request.applicationId,
                request.body as IAPReceipts.Google,
            )
        }
    }
}
