/*
 * Fetches a user's owned items from MembershipRemote and mirrors each successful result into
 * MembershipCache. When a remote call returns Result.Error, it serves the cached items instead, as
 * a success that still carries the error. Receipt fetches branch on login state: logged-in
 * requests go through register and logged-out requests through verify. Both paths clear the token
 * hash before calling the remote, and only a successful register with a true result stores a new
 * one.
 */
package kr.co.sysavan.pinkfongid.membership.repository.membership

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.filterActive
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCache
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.toTokenHash
import kr.co.sysavan.pinkfongid.membership.util.Common

internal class OwnedItemRepositoryImpl(private val remote: MembershipRemote,
                                       private val cache: MembershipCache) : OwnedItemRepository {

    override suspend fun <T : Request> fetchReceipt(request: T): Result<List<OwnedItem>> {
        // require throws IllegalArgumentException for any other Request type; the smart cast then
        // lets both branches take a ReceiptRequest.
        require(request is ReceiptRequest)
        return if (request.isLoggedIn) {
            fetchReceiptWithLoggedIn(request)
        } else {
            fetchReceiptWithLoggedOut(request)
        }
    }

    internal suspend fun fetchReceiptWithLoggedIn(request: ReceiptRequest): Result<List<OwnedItem>> {
        // Both values are cleared before the call, so a failed register leaves them null even when
        // cached items are returned.
        cache.tokenHash = null
        cache.rgToken = null
        val response: Result<RegisterResponse> = remote.register(request)
        // An error with a cached list becomes a success plus the error; with no cache, the
        // original error is returned unchanged.
        return (response as? Result.Error)?.run {
            cache.ownedItems?.let {
                Result.success(it.filterActive(), this.error)
            } ?: response
        } ?: kotlin.run {
            val data = (response as Result.Success<RegisterResponse>).data
            val ownedItems = data.ownedItems.filterActive()
            // When data.result is false, the token hash stays null from the reset above, while the
            // token and items are still cached.
            if (data.result) {
                cache.tokenHash = request.body.receiptData.receipts.toTokenHash()
            }
            cache.rgToken = data.rgToken
            cache.ownedItems = ownedItems
            cache.offlineExpiresDate = data.offlineExpiresDate
            Result.success(ownedItems)
        }
    }

    internal suspend fun fetchReceiptWithLoggedOut(request: ReceiptRequest): Result<List<OwnedItem>> {
        cache.tokenHash = null
        // With no receipts, the cache is wiped and an empty success is returned without calling
        // the remote.
        if (request.body.receiptData.receipts.isNullOrEmpty()) {
            clearCache()
            return Result.success(emptyList())
        }
        cache.rgToken = null
        val response: Result<RegisterResponse> = remote.verify(request)
        return (response as? Result.Error)?.run {
            cache.ownedItems?.let {
                // Here the cached list is returned as stored, without the filterActive step that
                // the other fallbacks apply.
                Result.success(it, this.error)
            } ?: response
        } ?: kotlin.run {
            val data = (response as Result.Success<RegisterResponse>).data
            val ownedItems = data.ownedItems.filterActive()
            cache.ownedItems = ownedItems
            cache.offlineExpiresDate = data.offlineExpiresDate
            cache.rgToken = data.rgToken
            Result.success(ownedItems)
        }
    }

    override suspend fun <T : Request> fetchOwnedItem(request: T): Result<List<OwnedItem>> {
        // As with fetchReceipt, a request of the wrong type throws here before anything is logged
        // or sent.
        require(request is OwnedItemRequest)
        Common.log("[Fetch owned items] Request $request")
        val response = remote.getOwnedItems(request)
        return if (response is Result.Error) {
            cache.ownedItems?.let {
                Common.log("[Fetch owned items] Error! but load cache $it")
                Result.success(it.filterActive(), response.error)
            } ?: response
        } else {
            Common.log("[Fetch owned items] Save owned items in cache")
            response as Result.Success<OwnedItemResponse>
            // apply stores the filtered list and the expiry in the cache, then run wraps that same
            // list in a success.
            response.data.ownedItems.filterActive().apply {
                cache.offlineExpiresDate = response.data.offlineExpiresDate
                cache.ownedItems = this
            }.run { Result.success(this) }
        }
    }

    override fun isRegister(iapReceipts: IAPReceipts): Boolean =
            if (iapReceipts.receiptData.receipts.isNullOrEmpty()) {
                //No receipts: treat as already registered so nothing is sent.
                true
            } else {
                // The hash is built from the same receipts list whose hash
                // fetchReceiptWithLoggedIn stores after a successful register.
                val hash = iapReceipts.receiptData.receipts.toTokenHash()
                cache.isRegister(hash).also {
                    Common.log("[Receipts Register] Register? $it")
                    Common.log("[Receipts Register] Token Hash! $hash")
                }
            }

    override suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse> {
        // The hash is cleared before the request is sent, so it stays cleared whether or not the
        // delete succeeds.
        cache.tokenHash = null
        return remote.deleteOwnedItems(request)
    }

    /**
     * filterActive runs on every read, so items that became inactive after caching are left out;
     * an empty cache gives an empty list.
     */
    override fun getFromLocal(): List<OwnedItem> =
            cache.ownedItems?.filterActive() ?: emptyList()

    override fun getRgToken(): String? = cache.rgToken

    override fun clearCache() {
        cache.clear()
    }
}
