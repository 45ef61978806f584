/*
 * getPage has two overloads, one of them taking a nullable access token. purchase and sync both
 * answer with a ProductPage result. login returns nothing, so its outcome can only be read
 * afterwards, through isLoggedIn or a later call. The pre-live flag has its own setter and getter.
 */
package kr.co.sysavan.pinkfongid.membership.domain

import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/** The product page and its purchase, sync and login for the membership pages. */
interface ProductUseCase {
    fun setPreLiveMode(isPreLiveMode: Boolean)
    fun isPreLiveMode(): Boolean
    fun isLoggedIn(): Boolean
    fun getRgToken(): String?
    fun clearCache()
    suspend fun getPage(accessToken: String?): Result<ProductPage>
    suspend fun getPage(): Result<ProductPage>
    suspend fun <T : Request> login(request: T)
    suspend fun <T : Request> purchase(request: T): Result<ProductPage>
    suspend fun sync(): Result<ProductPage>
}
