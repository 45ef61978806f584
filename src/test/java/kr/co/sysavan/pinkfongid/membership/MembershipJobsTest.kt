/*
 * Robolectric tests that drive MembershipManager end to end against TestEnv's server and the
 * BillingStore billing double. Small helpers list a SKU, run sync or purchaseSubs, and block with
 * TestEnv.await until the callback fires, then return its Result. Each test starts and ends with
 * TestEnv.reset, so results do not depend on test order.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.android.billingclient.api.BillingStore
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** init, sync, purchases, getOwnedVSKUs, logout and cancelAll through MembershipManager against the stub server and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MembershipJobsTest {
    private lateinit var host: Activity

    @Before
    fun setUp() {
        host = TestEnv.host()
        tearDown() // hold whatever an earlier class left: empty store, signed out, empty cache
    }

    @After
    fun tearDown() = TestEnv.reset()

    @Test
    fun initThenSyncRegistersStoreReceiptsAndAnswersServerPermissions() {
        // Only works once init has found the Google market and built the helper through Injector.
        assertEquals(Result.success(emptyList<String>()), sync())
        assertTrue(MembershipManager.getOwnedVSKUs().isEmpty())

        // A purchase the store already holds is restored, registered and answered as permissions.
        BillingStore.addPurchase("ptv.subs.yearly", "subs")
        // Adding a yearly subscription receipt makes sync answer the base vsku.ptv and
        // vsku.ptv.yearly, in that order.
        assertEquals(Result.success(listOf("vsku.ptv", "vsku.ptv.yearly")), sync())
    }

    @Test
    fun initFillsHeadersFromAnyVersionName() {
        // What init hands on from the host's package info.
        for (versionName in listOf("1.2.3", null)) {
            // A set version name and a null one are both tried; null must come through as an empty
            // APP_VER header rather than failing.
            Headers.fillDefault(PackageInfo().apply { packageName = host.packageName; this.versionName = versionName })
            assertEquals(versionName.orEmpty(), Headers().headerMap[Headers.APP_VER])
        }
        Headers.fillDefault(host.packageManager.getPackageInfo(host.packageName, 0))
        // The host's real package info must yield its version name, 1.09.
        assertEquals("1.09", Headers().headerMap[Headers.APP_VER])
    }

    @Test
    fun liveServerRequestsLogNoBodies() {
        val logged = mutableListOf<String>()
        // Collects every message published through OkHttpClient's logger during the sync.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(handler)
        // try/finally removes the handler even when the sync assertion fails, so later tests do
        // not keep logging into this list.
        try {
            // TestEnv's config names the live servers; registering the receipt goes to them.
            BillingStore.addPurchase("ptv.subs.yearly", "subs")
            assertEquals(Result.success(listOf("vsku.ptv", "vsku.ptv.yearly")), sync())
        } finally {
            Logger.getLogger(OkHttpClient::class.java.name).removeHandler(handler)
        }
        // An empty list means nothing was logged through that logger while the receipt was sent.
        assertEquals(emptyList<String>(), logged)
    }

    @Test
    fun purchaseLetThroughEndsInServerPermissionsAndGetOwnedVskusAnswersThemFromCache() {
        // A successful purchase needs both the SKU listed with details and the store told to let
        // it through.
        list("ptv.subs.monthly.sale")
        BillingStore.allowPurchase("ptv.subs.monthly.sale")

        val result = purchase("ptv.subs.monthly.sale")

        // stub-data: ptv.subs.monthly.sale is vsku.ptv.monthly, including vsku.ptv
        assertEquals(Result.success(listOf("vsku.ptv", "vsku.ptv.monthly")), result)
        // Answered at once, from the cache the purchase filled
        assertEquals(listOf("vsku.ptv", "vsku.ptv.monthly"), MembershipManager.getOwnedVSKUs())
    }

    @Test
    fun unpaidPurchaseEndsInUserCanceledAndUnlistedSkuInInvalidItem() {
        list("ptv.subs.yearly")
        // A SKU that is listed but not allowed ends as PurchaseUserCanceled; an unlisted SKU ends
        // as InvalidItem.
        assertEquals(State.PurchaseUserCanceled, (purchase("ptv.subs.yearly") as Result.Error).error)
        assertEquals(State.InvalidItem, (purchase("total.subs.monthly") as Result.Error).error)
        // Neither failure adds anything to the owned cache.
        assertTrue(MembershipManager.getOwnedVSKUs().isEmpty())
    }

    @Test
    fun logoutFromConfirmDialogSignsOutClearsAndSyncs() {
        // signIn passes a RESULT_OK sign-in result carrying user 9101 straight to
        // PinkfongIDCallbackResult.
        signIn(9101)
        list("ptv.subs.yearly")
        BillingStore.allowPurchase("ptv.subs.yearly")
        assertTrue((purchase("ptv.subs.yearly") as Result.Success).data.contains("vsku.ptv.yearly"))

        var got: Int? = null
        MembershipManager.showLogoutConfirmPopupIfNeed(host) { got = it }
        shadowOf(Looper.getMainLooper()).idle()
        // In this dialog the negative button logs out; in the next test the positive button
        // cancels.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The callback is awaited because it fires only after the sign-out and its sync finish.
        TestEnv.await { got != null }

        assertEquals(LogoutResult.Ok.value, got)
        assertFalse(MembershipManager.pinkfongId.isAuthorized)
        // The signed-out sync sends the receipt again, but the server keeps it bound to user 9101.
        assertTrue(MembershipManager.getOwnedVSKUs().isEmpty())
    }

    @Test
    fun logoutAsksOnlyWhenSubscribedAndCancelKeepsEverything() {
        var got: Int? = null
        MembershipManager.showLogoutConfirmPopupIfNeed(host) { got = it }
        // With no subscription, the callback answers Ok and no alert dialog is shown.
        TestEnv.await { got != null }
        assertEquals(LogoutResult.Ok.value, got)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        list("ptv.subs.monthly.sale")
        BillingStore.allowPurchase("ptv.subs.monthly.sale")
        purchase("ptv.subs.monthly.sale")
        got = null
        MembershipManager.showLogoutConfirmPopupIfNeed(host) { got = it }
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button cancels, so the answer is Cancel and the monthly permission stays in
        // the cache.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(LogoutResult.Cancel.value, got)
        assertTrue(MembershipManager.getOwnedVSKUs().contains("vsku.ptv.monthly"))
    }

    @Test
    fun cancelAllDropsLaunchedSync() {
        var first: Result<List<String>>? = null
        MembershipManager.sync(SyncParams.Builder().setCallback { first = it }.build())
        // cancelAll, called right after the launch, must drop that sync so its callback never
        // runs.
        MembershipManager.cancelAll()

        // Later calls still run; two full syncs give the cancelled one time to answer if it could.
        assertTrue(sync() is Result.Success)
        assertTrue(sync() is Result.Success)
        assertNull(first)
    }

    private fun list(sku: String) {
        // Every listed SKU gets the same subscription details: a "$4.99" price text, 4990000 and
        // period P1M.
        BillingStore.addSkuDetails(sku, "subs", "$4.99", 4990000L, "P1M")
    }

    private fun sync(): Result<List<String>> {
        var got: Result<List<String>>? = null
        MembershipManager.sync(SyncParams.Builder().setCallback { got = it }.build())
        // Blocks until the callback has stored a result; the !! below relies on await returning
        // only then.
        TestEnv.await { got != null }
        return got!!
    }

    private fun purchase(sku: String): Result<List<String>> {
        var got: Result<List<String>>? = null
        // Builds Google Subs purchase params on the host activity with the SKU and a callback that
        // keeps the result.
        MembershipManager.purchaseSubs(
            PurchaseParams.Google.Subs.Builder(host).setSku(sku).setCallback { got = it }.build()
        )
        TestEnv.await { got != null }
        return got!!
    }

    private fun signIn(userId: Long) {
        // Sends only RESULT_OK with the user id and email extras, as a page would receive from the
        // sign-in activity.
        PinkfongIDCallbackResult.fromOnActivityResult(
            Activity.RESULT_OK,
            Intent().putExtra(PinkfongID.EXTRA_USER_ID, userId).putExtra(PinkfongID.EXTRA_USER_EMAIL, "u$userId@test")
        )
    }
}
