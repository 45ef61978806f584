/*
 * Works out which membership items the user owns by combining the store's billing receipt
 * (MarketRepository), a server-side item repository (OwnedItemRepository) and login state
 * (UserRepository). The fetch, sync and purchase flows branch on login state. Logged-in flows
 * obtain an access token from refreshToken(null) and return its error at once if that call fails.
 * A receipt is either sent to the server through fetchReceipt or, when it is already registered or
 * billing is unavailable, replaced by a direct owned-item query. The remaining members delegate
 * straight to OwnedItemRepository or UserRepository.
 */
package kr.co.sysavan.pinkfongid.membership.domain.google

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.domain.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.repository.market.MarketRepository
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepository
import kr.co.sysavan.pinkfongid.membership.repository.user.UserRepository

class GoogleMembershipUseCaseImpl(
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : MembershipUseCase {

    /**
     * Both branches return their Result unchanged, so errors from the token, receipt or server
     * calls reach the caller as they are.
     */
    override suspend fun fetchOwnedItems(): Result<List<OwnedItem>> {
        return if (userRepository.isLoggedIn()) {
            fetchOwnedItemsWithLoggedIn()
        } else {
            fetchOwnedItemWithLoggedOut()
        }

    }

    private suspend fun fetchOwnedItemsWithLoggedIn(): Result<List<OwnedItem>> {
        // The non-local return ends the whole function with the token error, so no receipt is read
        // when no token is available.
        val accessToken = userRepository.refreshToken(null).let { result ->
            when (result) {
                is Result.Success -> {
                    result.data
                }
                is Result.Error -> {
                    return result
                }
            }
        }

        when (val result = marketRepository.fetchReceipt()) {
            is Result.Success -> {
                val receipt = result.data
                // If isRegister reports the receipt as known, only the owned items are queried
                // with the token. Otherwise the receipt is sent with the flag set to true, the
                // same flag sync and purchase fill from isLoggedIn.
                val isRegistered = ownedItemRepository.isRegister(receipt)
                return if (isRegistered) {
                    ownedItemRepository.fetchOwnedItem(
                        OwnedItemRequest(
                            Headers(
                                accessToken = accessToken
                            )
                        )
                    )
                } else {
                    ownedItemRepository.fetchReceipt(
                        ReceiptRequest(
                            Headers(
                                accessToken = accessToken
                            ),
                            receipt,
                            true
                        )
                    )
                }
            }
            is Result.Error -> {
                // Without Google billing, fall back to the items stored on the server
                if (result.error == State.GoogleBillingUnavailable) {
                    // Only GoogleBillingUnavailable gets this fallback; any other receipt error is
                    // returned by the else branch.
                    return ownedItemRepository.fetchOwnedItem(
                        OwnedItemRequest(
                            Headers(
                                accessToken = accessToken
                            )
                        )
                    )
                } else {
                    return result
                }
            }
        }
    }

    private suspend fun fetchOwnedItemWithLoggedOut(): Result<List<OwnedItem>> {
        // A stored rg token takes precedence. When getRgToken returns non-null, items are fetched
        // with empty Headers and that token, and the return inside run exits before the receipt is
        // ever read.
        ownedItemRepository.getRgToken()?.run {
            return ownedItemRepository.fetchOwnedItem(
                OwnedItemRequest(
                    Headers(),
                    rgToken = this
                )
            )
        }
        // Without an rg token the receipt goes to the server with Headers(null) and the flag
        // false, matching what sync and purchase send for a logged-out user.
        marketRepository.fetchReceipt().apply {
            return when (this) {
                is Result.Success -> {
                    ownedItemRepository.fetchReceipt(
                        ReceiptRequest(
                            Headers(null),
                            data,
                            false
                        )
                    )
                }
                is Result.Error -> this
            }
        }
    }

    /**
     * Unlike fetchOwnedItems, sync reads the receipt first, never consults isRegister or the rg
     * token, and always re-sends a successful receipt.
     */
    override suspend fun sync(): Result<List<OwnedItem>> {
        val isLoggedIn = userRepository.isLoggedIn()

        return when (val result = marketRepository.fetchReceipt()) {
            is Result.Success -> {
                val accessToken = if (isLoggedIn) {
                    val tokenResult = userRepository.refreshToken(null)
                    if (tokenResult is Result.Success) {
                        tokenResult.data
                    } else {
                        // The when blocks elsewhere in this class handle only Success and Error,
                        // so this cast assumes those are the only Result cases. The return skips
                        // the server call.
                        return tokenResult as Result.Error
                    }
                } else null
                ownedItemRepository.fetchReceipt(
                    ReceiptRequest(
                        Headers(
                            accessToken = accessToken
                        ),
                        result.data,
                        isLoggedIn
                    )
                )
            }
            is Result.Error -> {
                // A logged-out user gets the billing error back as it is, because there is no
                // token to query the server with. A logged-in user falls back to the stored owned
                // items.
                if (isLoggedIn && result.error == State.GoogleBillingUnavailable) {
                    userRepository.refreshToken(null).let { r ->
                        when (r) {
                            is Result.Success -> {
                                val token = r.data
                                ownedItemRepository.fetchOwnedItem(
                                    OwnedItemRequest(
                                        Headers(
                                            accessToken = token
                                        )
                                    )
                                )
                            }
                            is Result.Error -> {
                                r
                            }
                        }
                    }

                } else {
                    result
                }
            }
        }
    }

    /**
     * The server is contacted only after the store purchase succeeds, and login state is read
     * after the purchase completes. A failed purchase returns its error without touching the
     * token.
     */
    override suspend fun <T : PurchaseParams> purchase(params: T): Result<List<OwnedItem>> {
        return when (val result = marketRepository.purchase(params)) {
            is Result.Success -> {
                val isLoggedIn = userRepository.isLoggedIn()
                val accessToken = if (isLoggedIn) {
                    val tokenResult = userRepository.refreshToken(null)
                    if (tokenResult is Result.Success) {
                        tokenResult.data
                    } else {
                        return tokenResult as Result.Error
                    }
                } else null
                ownedItemRepository.fetchReceipt(
                    ReceiptRequest(
                        Headers(
                            accessToken = accessToken
                        ),
                        result.data,
                        isLoggedIn
                    )
                )
            }
            is Result.Error -> {
                result
            }
        }
    }

    override suspend fun logout(): Boolean {
        return userRepository.logout(null)
    }

    /**
     * Reads only the local copy held by OwnedItemRepository, with no network call or token
     * refresh, which is why this method is not suspend.
     */
    override fun getOwnedItemsFromLocal(): List<OwnedItem> {
        return ownedItemRepository.getFromLocal()
    }

    override fun getRgToken(): String? {
        return ownedItemRepository.getRgToken()
    }

    override fun clearCache() {
        ownedItemRepository.clearCache()
    }

}
