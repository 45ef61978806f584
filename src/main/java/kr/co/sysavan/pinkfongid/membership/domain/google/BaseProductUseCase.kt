/*
 * Handles Google Play purchases, receipt registration and product page loading for the membership
 * screen. Mode flags, login state and the cache are passed straight to the repositories. A page
 * fetch pairs an access token with the rg token held by the owned-item repository. Purchase and
 * sync follow one path: get a receipt from the market, refresh the access token only when logged
 * in, send the receipt to the owned-item repository, then reload the page with that same token. A
 * failing step's Result.Error is returned as is, so callers see the first failure.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.Token
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

/**
 * Open for subclassing; it keeps no state of its own beyond the four repositories.
 */
open class BaseProductUseCase(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : ProductUseCase {

    override fun setPreLiveMode(isPreLiveMode: Boolean) {
        productRepository.setPreLiveMode(isPreLiveMode)
    }

    override fun isPreLiveMode(): Boolean {
        return productRepository.isPreLiveMode()
    }

    override fun isLoggedIn(): Boolean {
        return userRepository.isLoggedIn()
    }

    override fun getRgToken(): String? {
        return ownedItemRepository.getRgToken()
    }

    override fun clearCache() {
        productRepository.clearCache()
    }

    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        // Both parts of the Token may be null: the caller's access token and the stored rg token.
        val token = Token(accessToken, ownedItemRepository.getRgToken())
        // Pre-live mode is read when the request is built, so a setPreLiveMode call takes effect
        // on the next fetch.
        val request = ProductRequest(token, productRepository.isPreLiveMode())

        return productRepository.fetchPage(request, true)
    }

    override suspend fun getPage(): Result<ProductPage> {
        // On success the refreshed token goes to getPage(accessToken); a failed refresh is
        // returned unchanged, so no page is fetched.
        val refreshResult = userRepository.refreshToken(null)
        return when (refreshResult) {
            is Result.Success -> {
                // Refresh token 갱신 성공
                val accessToken = refreshResult.data

                getPage(accessToken)
            }
            else -> {
                // Refresh token 만료 / 에러

                refreshResult as Result.Error
            }
        }
    }

    override suspend fun <T : Request> login(request: T) {
        userRepository.login(request)
    }

    override suspend fun <T : Request> purchase(request: T): Result<ProductPage> {
        // Any request that is not PurchaseRequest.Google throws IllegalArgumentException; the
        // smart cast lets the when below cover just Subs and NcItem.
        require(request is PurchaseRequest.Google)

        // Only subscriptions pass an old receipt to the builder; non-consumable items set only the
        // SKU.
        val params = when (request) {
            is PurchaseRequest.Google.Subs -> PurchaseParams.Google.Subs.Builder(request.activity)
                .setSku(request.sku)
                .setOldReceipt(request.oldReceipt)
                .build()
            is PurchaseRequest.Google.NcItem -> PurchaseParams.Google.NonConsume.Builder(request.activity)
                .setSku(request.sku)
                .build()
        }

        val purchaseResult = marketRepository.purchase(params)
        when(purchaseResult) {
            is Result.Success -> {
                val receipt = purchaseResult.data
                val isLoggedIn = userRepository.isLoggedIn()

                // Logged-out users get a null token, and ReceiptRequest also records isLoggedIn so
                // the receipt is sent without user credentials.
                val accessToken = if (isLoggedIn) {
                    val refresh = userRepository.refreshToken(null)
                    when(refresh) {
                        is Result.Success -> {
                            refresh.data
                        }
                        else -> {
                            // This return leaves purchase from inside the if expression, so a
                            // failed refresh stops the receipt from being sent.
                            return refresh as Result.Error
                        }
                    }
                } else null

                val requestReceipt = ReceiptRequest(
                    Headers(accessToken),
                    receipt,
                    isLoggedIn
                )

                val fetchReceipt = ownedItemRepository.fetchReceipt(requestReceipt)
                when (fetchReceipt) {
                    is Result.Success -> {
                        // The page is reloaded with the token refreshed above, not refreshed
                        // again; it is null when logged out.
                        return getPage(accessToken)
                    }
                    is Result.Error -> {
                        return fetchReceipt
                    }
                }
            }
            is Result.Error -> {
                return purchaseResult
            }
        }
    }

    /**
     * Follows the same steps as purchase, but reads the receipt already held by the market instead
     * of starting a new purchase.
     */
    override suspend fun sync(): Result<ProductPage> {
        val receiptResult = marketRepository.fetchReceipt()
        when(receiptResult) {
            is Result.Success -> {
                val receipt = receiptResult.data
                val isLoggedIn = userRepository.isLoggedIn()

                val accessToken = if (isLoggedIn) {
                    val refresh = userRepository.refreshToken(null)
                    when(refresh) {
                        is Result.Success -> {
                            refresh.data
                        }
                        else -> {
                            return refresh as Result.Error
                        }
                    }
                } else null

                val requestReceipt = ReceiptRequest(
                    Headers(accessToken),
                    receipt,
                    isLoggedIn
                )

                val fetchReceipt = ownedItemRepository.fetchReceipt(requestReceipt)
                when (fetchReceipt) {
                    is Result.Success -> {
                        return getPage(accessToken)
                    }
                    is Result.Error -> {
                        return fetchReceipt
                    }
                }
            }
            else -> {
                // A failed market receipt read is not returned directly; the fallback below may
                // still rebuild the page from the server.
                return syncIfLoggedOutToGooglePlay(receiptResult as Result.Error)
            }
        }
    }

    /**
     * Falls back only when the user is logged in and billing is unavailable; otherwise the
     * original error is returned. For example, a logged-out user with
     * State.GoogleBillingUnavailable gets that error back, while a logged-in user with the same
     * error has their owned items fetched.
     */
    private suspend fun syncIfLoggedOutToGooglePlay(error: Result.Error): Result<ProductPage> {
        val isLogged = userRepository.isLoggedIn()

        if (!isLogged) {
            return error
        }

        if (error.error != State.GoogleBillingUnavailable) {
            return error
        }

        val refresh = userRepository.refreshToken(null)
        return when(refresh) {
            is Result.Success -> {
                val accessToken = refresh.data

                // This request carries only headers, so owned items are looked up by account
                // rather than by receipt.
                val request = OwnedItemRequest(Headers(accessToken))
                val fetchOwnedItem = ownedItemRepository.fetchOwnedItem(request)

                when(fetchOwnedItem) {
                    is Result.Success -> {
                        // The page is reloaded only after the owned-item fetch succeeds, reusing
                        // the same refreshed token.
                        getPage(accessToken)
                    }
                    is Result.Error -> {
                        fetchOwnedItem
                    }
                }
            }
            else -> {
                refresh as Result.Error
            }
        }
    }
}
