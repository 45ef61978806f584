/*
 * Drives the Amazon product flow: loading the product page, buying an item, and syncing store
 * receipts with the membership server, all through the product, owned-item, market and user
 * repositories. Purchase and sync follow the same chain: get receipts from the market, refresh the
 * access token only if the user is logged in, post the receipts through the owned-item repository,
 * then reload the page with that token. In every step shown here, an Error stops the chain and is
 * returned as the result. Pre-live mode is held by the product repository and read on every page
 * request, so a setPreLiveMode call affects later loads.
 */
package kr.co.sysavan.pinkfongid.membership.domain.amazon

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

internal open class BaseProductUseCase(
    private val productRepository: ProductRepository,
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : ProductUseCase {
    override fun setPreLiveMode(isPreLiveMode: Boolean) {
        productRepository.setPreLiveMode(isPreLiveMode)
    }

    override fun isPreLiveMode() = productRepository.isPreLiveMode()

    override fun isLoggedIn() = userRepository.isLoggedIn()

    override fun getRgToken() = ownedItemRepository.getRgToken()

    override fun clearCache() = productRepository.clearCache()

    /**
     * Pairs the given access token, which may be null, with the owned-item repository's rg token.
     * The page is fetched with isForce = true on every call.
     */
    override suspend fun getPage(accessToken: String?): Result<ProductPage> {
        val token = Token(
            _accessToken = accessToken,
            rgToken = ownedItemRepository.getRgToken()
        )

        val request = ProductRequest(
            token = token,
            isPreLive = productRepository.isPreLiveMode()
        )

        return productRepository.fetchPage(
            request = request,
            isForce = true
        )
    }

    override suspend fun getPage(): Result<ProductPage> {
        val tokenResult = userRepository.refreshToken(null)
        // A failed refresh ends the call with its Error, and no page is requested.
        if (tokenResult !is Result.Success) return tokenResult as Result.Error
        val accessToken = tokenResult.data

        return getPage(accessToken)
    }

    override suspend fun <T : Request> login(request: T) {
        userRepository.login(request)
    }

    override suspend fun <T : Request> purchase(request: T): Result<ProductPage> {
        // Any other request type throws IllegalArgumentException. The smart cast that follows
        // gives access to sku.
        require(request is PurchaseRequest.Amazon)

        val params = PurchaseParams.Amazon(
            sku = request.sku
        )

        // If the market purchase fails, its Error is returned before any token refresh or receipt
        // posting.
        val receipts = when (val purchaseResult = marketRepository.purchase(params)) {
            is Result.Success -> purchaseResult.data
            is Result.Error -> return purchaseResult
        }

        // A logged-out user still gets receipts posted, with a null access token and isLoggedIn
        // false.
        val isLoggedIn = userRepository.isLoggedIn()
        // Here the purchase has already gone through, so a failed refresh returns an Error even
        // though the receipts were never posted.
        val accessToken = if (isLoggedIn) {
            val tokenResult = userRepository.refreshToken(null)
            if (tokenResult !is Result.Success) return tokenResult as Result.Error
            tokenResult.data
        } else null

        val receiptRequest = ReceiptRequest(
            header = Headers(accessToken),
            body = receipts,
            isLoggedIn = isLoggedIn
        )

        // The success value is discarded. Only an Error from posting the receipts changes the
        // outcome.
        when (val fetchResult = ownedItemRepository.fetchReceipt(receiptRequest)) {
            is Result.Success -> fetchResult
            is Result.Error -> return fetchResult
        }

        // This reuses the token from the refresh above, or null when logged out, so there is no
        // second refresh.
        return getPage(accessToken)
    }

    override suspend fun sync(): Result<ProductPage> {
        // Reads the receipts the market already holds rather than making a purchase. Any failure
        // is routed to the fallback below.
        val receiptsResult = marketRepository.fetchReceipt()
        if (receiptsResult !is Result.Success) {
            return syncIfLoggedOutToAmazon(receiptsResult as Result.Error)
        }
        val receipts = receiptsResult.data

        val isLoggedIn = userRepository.isLoggedIn()
        val accessToken = if (isLoggedIn) {
            val tokenResult = userRepository.refreshToken(null)
            if (tokenResult !is Result.Success) return tokenResult as Result.Error
            tokenResult.data
        } else null

        val request = ReceiptRequest(
            isLoggedIn = isLoggedIn,
            header = Headers(accessToken),
            body = receipts
        )

        when (val fetchResult = ownedItemRepository.fetchReceipt(request)) {
            is Result.Success -> fetchResult
            is Result.Error -> return fetchResult
        }

        return getPage(accessToken)
    }

    // When the Amazon store account is logged out, falls back to the owned items of the logged-in user.
    private suspend fun syncIfLoggedOutToAmazon(
        error: Result.Error
    ): Result<ProductPage> {
        val isLoggedIn = userRepository.isLoggedIn()

        // Both checks must pass to go on. For example, a logged-in user with
        // AmazonBillingLoggedOut continues, while a logged-out user or any other state gets the
        // original error back.
        if (!isLoggedIn) return error
        if (error.error != State.AmazonBillingLoggedOut) return error

        val tokenResult = userRepository.refreshToken(null)
        if (tokenResult !is Result.Success) return tokenResult as Result.Error
        val accessToken = tokenResult.data

        // Without market receipts, this asks the server for the user's owned items under the
        // refreshed token. Only an Error from that request changes the outcome.
        val request = OwnedItemRequest(header = Headers(accessToken))
        when (val fetchResult = ownedItemRepository.fetchOwnedItem(request)) {
            is Result.Success -> fetchResult
            is Result.Error -> return fetchResult
        }
        return getPage(accessToken)
    }
}
