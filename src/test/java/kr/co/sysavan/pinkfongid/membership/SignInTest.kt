package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.BillingStore
import java.net.HttpURLConnection
import java.net.URL
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductViewModelImpl
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Sign-in from the Pinkfongtv product page and its activity result, through the sign-in stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var host: Activity

    @Before
    fun setUp() {
        host = TestEnv.host()
        tearDown() // hold whatever an earlier class left: empty store, signed out, empty cache
    }

    @After
    fun tearDown() = TestEnv.reset()

    @Test
    fun pageLoginResultSignsInAndNextSyncSendsUsersToken() {
        val page = openPage()
        val vm = ViewModelProvider(page).get(ProductViewModelImpl::class.java)
        // The unpurchasable dialog's Login button makes this request
        vm.login(page, RequestCode.Login.code)
        val signIn = signInRequest(page, RequestCode.Login.code)
        // Added after the sign-in request starts but before its result arrives, so the sync that
        // follows sign-in finds this receipt on the device.
        val receipt = BillingStore.addPurchase("ptv.subs.yearly", "subs")

        // The result carries user 9201's id and email, as the sign-in activity would return them.
        shadowOf(page).receiveResult(signIn, Activity.RESULT_OK, user(9201))

        assertEquals(9201L, MembershipManager.pinkfongId.userID)
        // The page's sync registered the device's receipt under user 9201's bearer token
        TestEnv.await { serverItemsOf(9201).contains(receipt.purchaseToken) }
        // and a later sync with no receipt on the device answers that user's items
        BillingStore.clear()
        var got: Result<List<String>>? = null
        MembershipManager.sync(SyncParams.Builder().setCallback { got = it }.build())
        TestEnv.await { got != null }
        assertTrue((got as Result.Success).data.contains("vsku.ptv.yearly"))
    }

    @Test
    fun loginForPurchaseCancelStaysSilentAndSuccessRefreshesAndPurchasesKeptSku() {
        val page = openPage()
        val vm = ViewModelProvider(page).get(ProductViewModelImpl::class.java)
        // The page loads its products asynchronously, so wait for a non-empty list before picking
        // one.
        TestEnv.await { !vm.productList.value.isNullOrEmpty() }
        val total = vm.productList.value!!.first { it.product.inApp?.sku == "total.subs.monthly" }

        // Signed out with no subscription: buying the total one asks to sign in first
        askLoginForPurchase(vm, total)
        // Counted before the cancel, so an unchanged count shows the cancel posted no toast.
        val toasts = ShadowToast.shownToastCount()
        shadowOf(page).receiveResult(signInRequest(page, RequestCode.LoginAndPurchase.code), Activity.RESULT_CANCELED, null)
        // Runs anything the cancelled result posted to the main thread before the toasts are
        // counted again.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertFalse(MembershipManager.pinkfongId.isAuthorized)

        // The cancelled request was already taken off the started-activity queue, so the login has
        // to be asked for again.
        askLoginForPurchase(vm, total)
        shadowOf(page).receiveResult(signInRequest(page, RequestCode.LoginAndPurchase.code), Activity.RESULT_OK, user(9202))
        // After the refresh the kept SKU is bought, behind the kids lock
        TestEnv.await { ShadowAlertDialog.getLatestAlertDialog()?.findViewById<android.view.View>(R.id.kidslock_answer) != null }
        assertTrue(MembershipManager.pinkfongId.isAuthorized)
    }

    private fun openPage(): ProductActivity {
        MembershipManager.startMembershipPage(host)
        // The membership page is started for result from the host, and this reads that started
        // intent.
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(ProductActivity::class.java.name, intent.component!!.className)
        // Robolectric does not launch the started activity, so the page is built from the same
        // intent and taken through setup().
        return Robolectric.buildActivity(ProductActivity::class.java, intent).setup().get()
    }

    private fun askLoginForPurchase(vm: ProductViewModelImpl, bundle: ProductBundle<Product.Ptv>) {
        vm.purchaseWithCheck(bundle, vm.productList.value!!)
        shadowOf(Looper.getMainLooper()).idle()
        // Taps the positive button of the dialog that the purchase check opened, which starts the
        // sign-in request.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The sign-in stand-in's intent, started for result from the page with [code]. */
    private fun signInRequest(page: Activity, code: Int): Intent {
        // Lets the main thread start the activity that the login call posted before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // This takes the entry off the queue, so each call checks the next request started from
        // the page.
        val started = shadowOf(page).nextStartedActivityForResult
        assertNotNull(started)
        assertEquals(PinkfongID.ACTION_SIGN_IN, started.intent.action)
        assertEquals(code, started.requestCode)
        return started.intent
    }

    private fun user(id: Long) =
        Intent().putExtra(PinkfongID.EXTRA_USER_ID, id).putExtra(PinkfongID.EXTRA_USER_EMAIL, "u$id@test")

    /** The stub server's owned-items answer for the user's bearer token. */
    private fun serverItemsOf(id: Long): String {
        val c = URL(TestEnv.server.baseUrl + "api/v2/owned-items?market=googlemarket&app_identifier=t").openConnection() as HttpURLConnection
        // The token is the library's access-token prefix followed by the user id, so each id gets
        // its own bearer token on the stub server.
        c.setRequestProperty("Authorization", "Bearer ${PinkfongID.ACCESS_TOKEN_PREFIX}$id")
        return c.inputStream.bufferedReader().use { it.readText() }
    }
}
