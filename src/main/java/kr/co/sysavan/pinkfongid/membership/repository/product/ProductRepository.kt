package kr.co.sysavan.pinkfongid.membership.repository.product

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest

/** The product page from the product server, with the local cache as fallback. */
interface ProductRepository {
    /**
     * Unlike the other request-taking calls, this takes the concrete ProductRequest rather than
     * any Request.
     */
    suspend fun fetchPage(request: ProductRequest, isForce: Boolean): Result<ProductPage>
    fun isPreLiveMode(): Boolean
    fun setPreLiveMode(value: Boolean)
    fun clearCache()
}
