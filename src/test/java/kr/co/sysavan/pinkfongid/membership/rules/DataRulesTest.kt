/*
 * Checks pure data rules that need no server: the mapping of HTTP codes and exceptions to State,
 * which owned items count as active and the permissions they grant, the order-free receipt token
 * hash, the discount rate a product bundle shows, and the required fields of the Config builder.
 * Each test builds plain values and asserts what the function returns, so nothing is shared
 * between tests.
 */
package kr.co.sysavan.pinkfongid.membership.rules

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipt
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem.OwnedItemStatus
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.filterActive
import kr.co.sysavan.pinkfongid.membership.data.getPermission
import kr.co.sysavan.pinkfongid.membership.data.toTokenHash
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

/** Error mapping, entitlement rules, the receipt hash, the discount rate and the config builder. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {

    /**
     * Codes 400, 401 and 408 have states of their own, every other code from 400 to 599 is
     * ServerError, and codes outside that range throw IllegalArgumentException.
     */
    @Test
    fun httpCodesMapToStatesAndOthersAreRejected() {
        assertEquals(State.HttpBadRequest, State.httpCodeAsState(400))
        assertEquals(State.HttpRequestUnauthorized, State.httpCodeAsState(401))
        assertEquals(State.HttpRequestTimeout, State.httpCodeAsState(408))
        assertEquals(State.ServerError, State.httpCodeAsState(404))
        assertEquals(State.ServerError, State.httpCodeAsState(599))
        // 200, 399 and 600 sit just outside the 400..599 range; if a call does not throw,
        // exceptionOrNull is null, the check fails, and the code is the message.
        for (code in listOf(200, 399, 600)) {
            assertTrue("$code", runCatching { State.httpCodeAsState(code) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Test
    fun exceptionsMapToErrorStates() {
        val noHost = UnknownHostException()
        // Comparing whole Results shows that asError keeps the same exception instance along with
        // NotConnectedToInternet.
        assertEquals(Result.error(State.NotConnectedToInternet, noHost), Result.asError(noHost))
        assertEquals(State.HttpRequestTimeout, Result.asError(SocketTimeoutException()).error)
        assertEquals(State.HttpRequestUnauthorized, Result.asError(httpError(401)).error)
        assertEquals(State.ServerError, Result.asError(httpError(503)).error)
        // An HTTP code outside 400..599 can't be mapped: UnknownError carrying the mapping failure.
        val odd = Result.asError(httpError(600))
        assertEquals(State.UnknownError, odd.error)
        assertTrue(odd.e is IllegalArgumentException)
        val other = IllegalStateException()
        // An exception that is not mapped is kept as is and reported as UnknownError.
        assertSame(other, Result.asError(other).e)
        assertEquals(State.UnknownError, Result.asError(other).error)
    }

    /**
     * A Retrofit HttpException with the given status code and a "{}" body with no media type.
     */
    private fun httpError(code: Int) = HttpException(Response.error<Any>(code, "{}".toResponseBody(null)))

    @Test
    fun ownedItemsAreActiveByStatusAndEndDateAndGiveTheirPermissions() {
        // In seconds, matching the end dates; the fixtures sit an hour before or after now.
        val now = System.currentTimeMillis() / 1000
        // Every subscription fixture includes its own "-a" permission and a "shared" one that is
        // also in other items.
        fun subs(id: String, status: Int?, end: Long?) =
            OwnedItem(id = id, kind = "subs", status = status, endDate = end, included = listOf("$id-a", "shared"))
        val ok = subs("ok", OwnedItemStatus.OK.code, now + 3600)
        val cancelReady = subs("cancel-ready", OwnedItemStatus.CANCEL_READY.code, now + 3600)
        val ended = subs("ended", OwnedItemStatus.OK.code, now - 3600)
        val noEnd = subs("no-end", OwnedItemStatus.OK.code, null)
        val refunded = subs("refund", OwnedItemStatus.REFUND.code, now + 3600)
        val paymentError = subs("payment-error", OwnedItemStatus.PAYMENT_ERROR.code, now + 3600)
        val noStatus = subs("no-status", null, now + 3600)
        // An nc-item is owned for good, whatever its status or dates.
        val nc = OwnedItem(id = "nc", kind = "nc-item", status = OwnedItemStatus.REFUND.code, endDate = now - 3600)

        // Only ok and cancel-ready subscriptions with a future end date stay; a past or null end
        // date, a refund, a payment error or a null status drop the item; the nc-item stays
        // anyway. The order of the input is kept.
        val all = listOf(ok, cancelReady, ended, noEnd, refunded, paymentError, noStatus, nc)
        val active = all.filterActive()
        assertEquals(listOf(ok, cancelReady, nc), active)
        // For each active item in order, its included permissions come first and then its own id,
        // and repeats are dropped: ok gives ok-a, shared and ok; cancel-ready gives cancel-ready-a
        // and cancel-ready, with its "shared" already present; nc adds only nc.
        assertEquals(listOf("ok-a", "shared", "ok", "cancel-ready-a", "cancel-ready", "nc"), active.getPermission())
    }

    @Test
    fun tokenHashIgnoresReceiptOrderButNotTokens() {
        fun receipt(token: String) = IAPReceipt.Google("sku-$token", token, "subs", null, null, null)
        val a = receipt("token-a")
        val b = receipt("token-b")
        val hash = listOf(a, b).toTokenHash()
        assertEquals(hash, listOf(b, a).toTokenHash())
        // The assertion fixes the hash text at 128 characters.
        assertEquals(128, hash.length)
        assertNotEquals(hash, listOf(a, receipt("token-c")).toTokenHash())
        // The hash covers every receipt, so dropping one changes it just as changing a token does.
        assertNotEquals(hash, listOf(a).toTokenHash())
    }

    @Test
    fun discountRateNeedsBothGooglePricesAPositiveRateAndAVisibleStatus() {
        // A Pinkfongtv product with optional sale and original prices, both in micros.
        fun ptv(sale: Long?, origin: Long?, status: String? = null) = Product.Ptv(type = "subs", purchaseStatus = status).apply {
            saleDetail = sale?.let { SkuDetail.Google(priceAmountMicros = it) }
            originalDetail = origin?.let { SkuDetail.Google(priceAmountMicros = it) }
        }
        // Sale 7,000,000 against original 10,000,000 micros is 70 percent of the price, so the
        // rate is 100 minus 70, which is 30.
        assertEquals(30, ProductBundle.Ptv(ptv(7_000_000, 10_000_000), true).checkDiscountRate())
        // An unsupported country hides the original price but not the rate.
        assertEquals(30, ProductBundle.Ptv(ptv(7_000_000, 10_000_000, Product.Ptv.UnPurchasableStatus.NotSupportedCountry.value), false).checkDiscountRate())
        // An equal or higher sale price gives a rate of zero or less, which comes back as null and
        // not as 0 or a negative number.
        assertNull(ProductBundle.Ptv(ptv(10_000_000, 10_000_000), true).checkDiscountRate())
        assertNull(ProductBundle.Ptv(ptv(12_000_000, 10_000_000), true).checkDiscountRate())
        assertNull(ProductBundle.Ptv(ptv(7_000_000, null), true).checkDiscountRate())
        assertNull(ProductBundle.Ptv(ptv(null, 10_000_000), true).checkDiscountRate())
        // A missing price on either side, or a scheduled-sale status, also gives null.
        assertNull(ProductBundle.Ptv(ptv(7_000_000, 10_000_000, Product.Ptv.UnPurchasableStatus.ScheduledSale.value), true).checkDiscountRate())

        // On the Interactive page, this status hides the rate that the same prices would otherwise
        // give.
        val inter = Product.Interactive(type = "nc-item", purchaseStatus = Product.Interactive.UnPurchasableStatus.SubscribedFromOtherStores.value).apply {
            saleDetail = SkuDetail.Google(priceAmountMicros = 5_000_000)
            originalDetail = SkuDetail.Google(priceAmountMicros = 10_000_000)
        }
        assertNull(ProductBundle.Interactive(inter, true).checkDiscountRate())
        inter.purchaseStatus = null
        // purchaseStatus can be changed, so clearing it on the same product shows the rate:
        // 5,000,000 against 10,000,000 micros is 50.
        assertEquals(50, ProductBundle.Interactive(inter, true).checkDiscountRate())
    }

    /**
     * build throws IllegalArgumentException when either the server or the market was never set.
     */
    @Test
    fun configNeedsServerAndMarket() {
        val noServer = runCatching { Config.newBuilder().setMarket(Config.Market.Google).build() }
        assertTrue(noServer.exceptionOrNull() is IllegalArgumentException)
        val noMarket = runCatching { Config.newBuilder().setServer(Config.Server.Interactive(true)).build() }
        assertTrue(noMarket.exceptionOrNull() is IllegalArgumentException)
    }
}
