/*
 * Serves a product page from the local cache or from the remote source, and refills the cache
 * after each successful remote call. The public fetchPage chooses the path. A forced call goes to
 * the remote first and falls back to the cache on error. A normal call uses the cache first and
 * reaches the remote only when the cache is empty. The pre-live flag and cache clearing are passed
 * straight to the cache.
 */
package kr.co.sysavan.pinkfongid.membership.repository.product

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCache
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.pinkfongid.membership.util.Common

class ProductRepositoryImpl(
    private val remote: ProductRemote,
    private val cache: ProductCache,
) : ProductRepository {

    /**
     * When isForce is true the call goes to forceFetchPage; otherwise it goes to the one-argument
     * private fetchPage, which is chosen by parameter count, so this does not recurse.
     */
    override suspend fun fetchPage(
        request: ProductRequest, isForce: Boolean
    ): Result<ProductPage> = when (isForce) {
        true -> forceFetchPage(request)
        else -> fetchPage(request)
    }

    private suspend fun forceFetchPage(
        request: ProductRequest
    ): Result<ProductPage> {

        Common.log("[Force fetch page] $request")

        return when (val response = remote.getPage(request)) {
            is Result.Success -> {
                // Both response variants carry a productPage, so either one is unwrapped to the
                // same type before it is cached.
                val productPage = when (val data = response.data) {
                    is ProductPageResponse.Interactive -> data.productPage
                    is ProductPageResponse.Ptv -> data.productPage
                }
                // Because the page is cached before it is returned, a later non-forced fetch or a
                // failed forced fetch can reuse it.
                cache.setPage(productPage)
                Result.success(productPage)
            }
            is Result.Error -> {
                // On a remote error, a cached page is returned as a success with the error
                // attached. If there is no cached page, the original error result is returned
                // unchanged.
                val cachedPage = cache.getPage()
                if (cachedPage != null) {
                    Result.success(cachedPage, response.error).apply {
                        Common.log("[Force fetch page] error. but load cache\n$data")
                    }
                } else response.apply {
                    Common.log("[Force fetch page] error. and cache NULL!!")
                }
            }
        }
    }

    private suspend fun fetchPage(
        request: ProductRequest
    ): Result<ProductPage> {
        Common.log("[Fetch page] $request")

        // A non-null cached page is returned without any network call. It stays in use until
        // clearCache runs or a forced fetch replaces it.
        val cachedPage = cache.getPage()

        return if (cachedPage != null) {
            Result.success(cachedPage).apply { Common.log("[Fetch page] Success load page in cache.\n$data") }
        } else {
            forceFetchPage(request).apply {
                Common.log("[Fetch page] Cache is null.")
            }
        }
    }

    override fun isPreLiveMode(): Boolean = cache.isPreLive()
    override fun setPreLiveMode(value: Boolean) = cache.setPreLive(value)

    override fun clearCache() {
        cache.clear()
    }
}
