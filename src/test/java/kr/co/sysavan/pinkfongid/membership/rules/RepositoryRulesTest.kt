/*
 * Checks the local caches and how the repositories fall back to them, using real preference
 * storage and fake remotes that either answer a fixed result or fail. The membership cache keeps
 * owned items only until an offline expiry date, and it prunes and writes back as it reads.
 * OwnedItemRepositoryImpl fills that cache on a successful fetch and returns the cached items,
 * tagged with the network error, when the remote fails. ProductRepositoryImpl does the same with
 * ProductCacheImpl for a forced page fetch.
 */
package kr.co.sysavan.pinkfongid.membership.rules

import kotlinx.coroutines.runBlocking
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.IAPReceiptData
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.Token
import kr.co.sysavan.pinkfongid.membership.data.request.ProductRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.OwnedItemRequest
import kr.co.sysavan.pinkfongid.membership.data.request.restapi.ReceiptRequest
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import kr.co.sysavan.pinkfongid.membership.data.source.local.PreferenceStorage
import kr.co.sysavan.pinkfongid.membership.data.source.local.membership.MembershipCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.local.product.ProductCacheImpl
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipRemote
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductRemote
import kr.co.sysavan.pinkfongid.membership.repository.membership.OwnedItemRepositoryImpl
import kr.co.sysavan.pinkfongid.membership.repository.product.ProductRepositoryImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The local caches and the repositories' fall-backs to them (real storage, fake servers). */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    /**
     * The storage is shared by the membership cache and by the page cache in the last test, so a
     * test can read back the raw stored text.
     */
    private val storage = PreferenceStorage(RuntimeEnvironment.getApplication())
    private val cache = MembershipCacheImpl(storage)
    /**
     * A getter, so each read gives the current time in seconds rather than a value fixed when the
     * class was created.
     */
    private val now get() = System.currentTimeMillis() / 1000

    /**
     * A subscription with status 0 and the given end date; the repository test shows such an item
     * counts as active while its end date is ahead.
     */
    private fun subs(id: String, end: Long) = OwnedItem(id = id, kind = "subs", status = 0, endDate = end)

    @Test
    fun cachedOwnedItemsHoldUntilOfflineExpiryAndUnparseableCacheIsDropped() {
        val items = listOf(subs("a", now + 3600), OwnedItem(id = "nc", kind = "nc-item"))
        // Items written with no offline expiry date read back as null.
        cache.ownedItems = items
        assertNull("no expiry date stored", cache.ownedItems)

        // Once an expiry is set, reading drops the subscription whose end date has passed and
        // writes the pruned list back to storage, as the next check on the raw text shows.
        cache.ownedItems = items + subs("lapsed", now - 60)
        cache.offlineExpiresDate = now + 60
        assertEquals(items, cache.ownedItems)
        assertFalse("lapsed item written back out", storage.getString(MembershipCacheImpl.OWNED_ITEM, null)!!.contains("lapsed"))

        // After the offline expiry has passed, a read returns null and removes the stored items,
        // so moving the expiry forward again does not bring them back.
        cache.offlineExpiresDate = now - 1
        assertNull(cache.ownedItems)
        cache.offlineExpiresDate = now + 60
        assertNull("expired items are gone for good", cache.ownedItems)

        // Stored text that can't be parsed reads as null and clears the key.
        storage.setString(MembershipCacheImpl.OWNED_ITEM, "{not json")
        assertNull(cache.ownedItems)
        assertNull(storage.getString(MembershipCacheImpl.OWNED_ITEM, null))
    }

    /** Answers [items] as the server's owned items, or a network error when null. */
    private class FakeMembershipRemote(private val items: List<OwnedItem>?, private val expires: Long) : MembershipRemote {
        /**
         * The names of the remote calls made, in order, so a test can check that no server was
         * asked.
         */
        val calls = mutableListOf<String>()
        /**
         * A null item list stands for a network failure and gives NotConnectedToInternet;
         * otherwise ok wraps the items in the response type of the call.
         */
        private fun <R> answer(name: String, ok: (List<OwnedItem>) -> R): Result<R> {
            calls += name
            return items?.let { Result.success(ok(it)) } ?: Result.error(State.NotConnectedToInternet)
        }
        /**
         * Only register sets result to true; verify carries the same items and expiry with its
         * result left at the default.
         */
        override suspend fun <T : Request> register(request: T) =
            answer("register") { RegisterResponse(expires, ownedItems = it, result = true, rgToken = "rg") }
        override suspend fun <T : Request> verify(request: T) =
            answer("verify") { RegisterResponse(expires, ownedItems = it, rgToken = "rg") }
        override suspend fun <T : Request> getOwnedItems(request: T) = answer("owned") { OwnedItemResponse(expires, it) }
        override suspend fun <T : Request> deleteOwnedItems(request: T): Result<DeleteOwnedItemsResponse> =
            Result.error(State.UnknownError)
    }

    /**
     * A Google receipt bundle with one subs receipt per token, its sku being "sku-" followed by
     * the token.
     */
    private fun receipts(vararg tokens: String) = IAPReceipts.Google(IAPReceiptData.Google(
        tokens.map { IAPReceipt.Google("sku-$it", it, "subs", null, null, null) }))

    private fun receiptRequest(body: IAPReceipts, loggedIn: Boolean) = ReceiptRequest(Headers(), body, loggedIn, "google", "app")

    @Test
    fun ownedItemsFallBackToTheCacheOnNetworkError() = runBlocking<Unit> {
        val active = subs("active", now + 3600)
        val body = receipts("t1", "t2")
        // The server returns an active and an ended subscription, and fetchReceipt returns only
        // the active one; the fetch also stores it in the shared cache with an expiry an hour
        // ahead.
        val online = OwnedItemRepositoryImpl(FakeMembershipRemote(listOf(active, subs("ended", now - 60)), now + 3600), cache)
        assertEquals(Result.success(listOf(active)), online.fetchReceipt(receiptRequest(body, true)))
        // The successful register marks the receipts as registered, and listing them in another
        // order still matches.
        assertTrue(online.isRegister(receipts("t2", "t1")))

        // A second repository over the same cache, with a remote that fails every call.
        val offline = OwnedItemRepositoryImpl(FakeMembershipRemote(null, 0), cache)
        // A success carrying the cached items, with the network error as its state, so callers can
        // tell the data is offline.
        val cached = Result.success(listOf(active), State.NotConnectedToInternet)
        assertEquals(cached, offline.fetchReceipt(receiptRequest(body, true)))
        // The fall-back answer does not count as a register, so isRegister stays false for these
        // receipts in this repository.
        assertFalse("a failed register leaves the receipts unregistered", offline.isRegister(body))
        // The same cached answer comes back logged out with receipts, and from fetchOwnedItem.
        assertEquals(cached, offline.fetchReceipt(receiptRequest(body, false)))
        assertEquals(cached, offline.fetchOwnedItem(OwnedItemRequest(Headers(), marketName = "google", applicationId = "app")))

        // Once the cache is cleared there is nothing to fall back on, and the network error comes
        // back as a plain error.
        offline.clearCache()
        assertEquals(Result.error(State.NotConnectedToInternet), offline.fetchReceipt(receiptRequest(body, true)))
    }

    @Test
    fun loggedOutWithoutReceiptsOwnsNothingAndAsksNoServer() = runBlocking<Unit> {
        // The cache is seeded with an item, a live expiry and an rg token, so the test can see
        // that all of them are cleared.
        cache.ownedItems = listOf(subs("kept", now + 3600))
        cache.offlineExpiresDate = now + 3600
        cache.rgToken = "rg-old"
        val remote = FakeMembershipRemote(listOf(subs("server", now + 3600)), now + 3600)
        val repo = OwnedItemRepositoryImpl(remote, cache)
        // Logged out with no receipts, the answer is an empty list. No remote call is made, and
        // the cached items and the rg token are cleared.
        assertEquals(Result.success(emptyList<OwnedItem>()), repo.fetchReceipt(receiptRequest(receipts(), false)))
        assertEquals(emptyList<String>(), remote.calls)
        assertEquals(emptyList<OwnedItem>(), repo.getFromLocal())
        assertNull(repo.getRgToken())
    }

    /**
     * Returns the given Pinkfongtv page as a successful response, or ServerError when it is null.
     */
    private class FakeProductRemote(private val page: ProductPage.Ptv?) : ProductRemote {
        override suspend fun <T : Request> getPage(request: T): Result<out ProductPageResponse> =
            page?.let { Result.success(ProductPageResponse.Ptv(true, it)) } ?: Result.error(State.ServerError)
    }

    @Test
    fun forcedPageFetchAsksTheServerFirstAndFallsBackToTheCachedPage() = runBlocking<Unit> {
        // A one-product page whose product id and InApp sku are both the given sku.
        fun page(sku: String) = ProductPage.Ptv(null, listOf(Product.Ptv(productId = sku, type = "subs", order = 1, inApp = InApp(sku))), emptyList())
        val pageCache = ProductCacheImpl(storage, Config.Server.Pinkfongtv(false))
        val request = ProductRequest(Token(null, null), false, "app", "google", "en")
        val offline = ProductRepositoryImpl(FakeProductRemote(null), pageCache)
        // With nothing cached and a failing server, the server's error is returned as it is.
        assertEquals(Result.error(State.ServerError), offline.fetchPage(request, true))

        // A forced fetch takes the server's new page over the cached old one and stores it, so the
        // failing repository then returns the new page with ServerError as its state.
        pageCache.setPage(page("old"))
        assertEquals(Result.success(page("new")), ProductRepositoryImpl(FakeProductRemote(page("new")), pageCache).fetchPage(request, true))
        assertEquals(Result.success(page("new"), State.ServerError), offline.fetchPage(request, true))
    }
}
