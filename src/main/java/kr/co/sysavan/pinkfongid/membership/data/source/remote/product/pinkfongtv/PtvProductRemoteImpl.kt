/*
 * Loads the product page for PTV through getProductsForPtv. Apart from that endpoint method and
 * its log tags, it matches the interactive remote step for step. A change to request mapping or
 * error handling in one of them therefore needs a matching change in the other.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.pinkfongid.membership.util.Common

class PtvProductRemoteImpl(private val api: ProductApiService): ProductRemote {

    override suspend fun <T : Request> getPage(request: T): Result<out ProductPageResponse> {
        // This check is not inside the try, so a request that is not a ProductRequest throws
        // IllegalArgumentException to the caller instead of becoming an error Result.
        require(request is ProductRequest)
        Common.log("[Load page at PTV] Pre-live : ${request.isPreLive} Token: ${request.token}")
        return try {
            val response = api.getProductsForPtv(
                accessToken = request.token.accessToken,
                rgToken = request.token.rgToken,
                status = request.preLiveStatus,
                id = request.applicationId,
                market = request.market,
                lang = request.lang
            )
            Common.log("[Load page at PTV] Response :\n$response")
            Result.success(response)
        } catch (e: Exception) {
            // Coroutine cancellation is also an Exception, so it is caught here and returned as an
            // error Result like any failed request.
            e.printStackTrace()
            Common.log("[Load page at PTV] error. $e")
            Result.asError(e)
        }
    }
}
