/*
 * Resolves which membership items the user owns on Amazon billing, using the market receipt, the
 * login state and a fresh access token, and hands the request to the owned-item repository.
 * fetchOwnedItems branches on login state, while sync and purchase follow one pattern: get a
 * receipt from the market, then attach an access token only when logged in. When Amazon billing
 * reports it is logged out, a logged-in user falls back to the ownership record found by access
 * token instead of a receipt. Local reads, the rg token and cache clearing go straight to the
 * owned-item repository.
 */
package kr.co.sysavan.pinkfongid.membership.domain.amazon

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

class AmazonMembershipUseCaseImpl(
    private val ownedItemRepository: OwnedItemRepository,
    private val marketRepository: MarketRepository,
    private val userRepository: UserRepository
) : MembershipUseCase {
    override suspend fun fetchOwnedItems(): Result<List<OwnedItem>> {
        return if (userRepository.isLoggedIn()) {
            fetchOwnedItemsWithLoggedIn()
        } else {
            fetchOwnedItemWithLoggedOut()
        }
    }

    private suspend fun fetchOwnedItemsWithLoggedIn(): Result<List<OwnedItem>> {
        // The token is refreshed before the market is queried, so a refresh failure returns early
        // and no receipt is read. The cast assumes every non-success result is a Result.Error.
        val tokenResult = userRepository.refreshToken(null)
        if (tokenResult !is Result.Success) {
            return tokenResult as Result.Error
        }

        val accessToken = tokenResult.data

        return when (val result = marketRepository.fetchReceipt()) {
            is Result.Success -> {
                // The receipt request carries the fresh token and a fixed true flag, because this
                // path runs only for logged-in users; sync and purchase pass their isLoggedIn
                // value in the same position.
                ownedItemRepository.fetchReceipt(
                    ReceiptRequest(Headers(accessToken), result.data, true)
                )
            }

            is Result.Error -> {
                when (result.error) {
                    State.AmazonBillingLoggedOut -> {
                        /*
                        AmazonBillingLoggedOut 인 경우에는 영수증 대신 핑크퐁아이디의 구독 정보를 응답한다.
                         */
                        ownedItemRepository.fetchOwnedItem(OwnedItemRequest(Headers(accessToken)))
                    }

                    else -> {
                        // Any market error other than the Amazon logged-out state is passed
                        // through unchanged, with no fallback.
                        result
                    }
                }
            }
        }
    }

    private suspend fun fetchOwnedItemWithLoggedOut(): Result<List<OwnedItem>> {
        // A stored rg token takes priority. When one is present, ownership is looked up with empty
        // headers and the market receipt is never read.
        ownedItemRepository.getRgToken()?.let { rgToken ->
            return ownedItemRepository.fetchOwnedItem(
                OwnedItemRequest(
                    header = Headers(),
                    rgToken = rgToken
                )
            )
        }

        return when (val result = marketRepository.fetchReceipt()) {
            is Result.Success -> {
                // With no rg token, the receipt is sent with a null access token and the flag
                // false.
                ownedItemRepository.fetchReceipt(ReceiptRequest(Headers(null), result.data, false))
            }

            is Result.Error -> {
                result
            }
        }
    }

    override suspend fun sync(): Result<List<OwnedItem>> {
        val isLoggedIn = userRepository.isLoggedIn()
        // Unlike the logged-in fetch, the receipt is read first, and the token is refreshed only
        // after a successful receipt for a logged-in user.
        return when (val result = marketRepository.fetchReceipt()) {
            is Result.Success -> {
                val accessToken = if (isLoggedIn) {
                    val tokenResult = userRepository.refreshToken(null)
                    if (tokenResult !is Result.Success) {
                        return tokenResult as Result.Error
                    }

                    tokenResult.data
                } else {
                    null
                }

                ownedItemRepository.fetchReceipt(
                    ReceiptRequest(Headers(accessToken), result.data, isLoggedIn)
                )
            }

            is Result.Error -> {
                when (result.error) {
                    State.AmazonBillingLoggedOut -> {
                        // A logged-out user has no access token for the fallback lookup, so the
                        // Amazon error is returned as it came.
                        if (!isLoggedIn) {
                            return result
                        }

                        // The token is refreshed here only on this fallback path, because the
                        // success branch above never ran.
                        val tokenResult = userRepository.refreshToken(null)
                        if (tokenResult !is Result.Success) {
                            return tokenResult as Result.Error
                        }

                        ownedItemRepository.fetchOwnedItem(OwnedItemRequest(Headers(tokenResult.data)))
                    }

                    else -> {
                        result
                    }
                }
            }
        }
    }

    override suspend fun <T : PurchaseParams> purchase(params: T): Result<List<OwnedItem>> {
        return when (val result = marketRepository.purchase(params)) {
            is Result.Success -> {
                // Login state and the token are checked only after the market purchase succeeds. A
                // refresh failure then returns the token error even though the purchase has gone
                // through.
                val isLoggedIn = userRepository.isLoggedIn()
                val accessToken = if (isLoggedIn) {
                    val tokenResult = userRepository.refreshToken(null)
                    if (tokenResult !is Result.Success) {
                        return tokenResult as Result.Error
                    }

                    tokenResult.data
                } else {
                    null
                }

                ownedItemRepository.fetchReceipt(
                    ReceiptRequest(
                        Headers(accessToken),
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

    override fun getOwnedItemsFromLocal(): List<OwnedItem> {
        // These members are plain delegations to the owned-item repository, with no login or
        // market checks.
        return ownedItemRepository.getFromLocal()
    }

    override fun getRgToken(): String? {
        return ownedItemRepository.getRgToken()
    }

    override fun clearCache() {
        ownedItemRepository.clearCache()
    }
}
