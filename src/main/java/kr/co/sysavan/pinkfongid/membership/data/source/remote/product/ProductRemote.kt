/*
 * One suspend call for the product page. Result<out ProductPageResponse> lets an implementation
 * answer with a Result of any ProductPageResponse subtype.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse

/** Product server call: the product page. */
interface ProductRemote {
    suspend fun <T : Request> getPage(request: T): Result<out ProductPageResponse>
}
