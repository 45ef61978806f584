/*
 * Loads the product page for the interactive app. getPage takes a ProductRequest and maps its
 * token, pre-live status, application id, market and language onto getProductsForInteractive. It
 * returns the response through Result.success; an exception from the call is logged and returned
 * through Result.asError instead of being thrown.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product.interactive

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.pinkfongid.membership.util.Common

class InteractiveProductRemoteImpl(private val api: ProductApiService): ProductRemote {

    override suspend fun <T : Request> getPage(request: T): Result<out ProductPageResponse> {
        // This check sits outside the try, so a wrong request type reaches the caller as
        // IllegalArgumentException rather than as an error Result.
        require(request is ProductRequest)
        Common.log("[Load page at Interactive] Pre-live : ${request.isPreLive} Token: ${request.token}")
        return try {
            val response = api.getProductsForInteractive(
                accessToken = request.token.accessToken,
                rgToken = request.token.rgToken,
                status = request.preLiveStatus,
                id = request.applicationId,
                market = request.market,
                lang = request.lang
            )
            Common.log("[Load page at Interactive}] Response :\n$response")
            Result.success(response)
        } catch (e: Exception) {
            // The catch takes any Exception, which includes coroutine CancellationException, so a
            // cancelled load also comes back as an error Result.
            e.printStackTrace()
            Common.log("[Load page at Interactive}] error. $e")
            Result.asError(e)
        }
    }
}
