/*
 * Drives the interactive membership page end to end under Robolectric. openPage switches
 * MembershipManager to an Interactive server config and the shared test server to its Interactive
 * product kind. It then opens the page through startMembershipPage, as a host app would, and waits
 * for the view model's product list. Tests read product cards off a laid-out RecyclerView and open
 * the hidden screen by tapping its area five times. The config, test server and BillingStore are
 * global, so restore puts back the saved config, the Pinkfongtv product kind and an empty store
 * after every test.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingStore
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.TestEnv
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModelImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InteractiveProductPageTest {
    /**
     * Config in force before openPage replaced it; it stays null if a test failed before opening,
     * and restore then leaves the config alone.
     */
    private var savedConfig: Config? = null
    private lateinit var controller: ActivityController<ProductActivity>

    @After
    fun restore() {
        savedConfig?.let { MembershipManager.config = it }
        // Pinkfongtv is put back because the Pinkfong TV page tests do not set a product kind and
        // rely on this one.
        TestEnv.server.productKind = "Pinkfongtv"
        BillingStore.clear()
    }

    private fun openPage(): Pair<ProductActivity, ProductViewModelImpl> {
        val host = TestEnv.host()
        savedConfig = MembershipManager.config
        MembershipManager.config = Config.newBuilder().setServer(Config.Server.Interactive(false)).setMarket(Config.Market.Google).build()
        TestEnv.server.productKind = "Interactive"

        MembershipManager.startMembershipPage(host)
        // Under Robolectric, startMembershipPage only records the activity it starts for result.
        // The test takes that intent and builds the page itself, so the page gets exactly the
        // extras the manager put in.
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(ProductActivity::class.java.name, intent.component!!.className)
        controller = Robolectric.buildActivity(ProductActivity::class.java, intent).setup()
        val page = controller.get()
        val viewModel = ViewModelProvider(page).get(ProductViewModelImpl::class.java)
        // The page loads its products from the test server in the background, so the test waits
        // until the list is non-empty before reading cards.
        TestEnv.await { !viewModel.productList.value.isNullOrEmpty() }
        return page to viewModel
    }

    private fun cards(page: ProductActivity): List<View> {
        val list = page.findViewById<RecyclerView>(R.id.product_list)
        // A RecyclerView in a test has no window to lay it out. Measuring it 8000 pixels wide,
        // with height at most 4000, and laying it out makes it bind a child view for each card,
        // read in list order.
        list.measure(View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 8000, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun openHidden(page: ProductActivity) {
        // Five taps are needed to open the hidden screen. Idling lets its fragment transaction run
        // before the test looks for it.
        repeat(5) { page.findViewById<View>(R.id.hidden_area).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun interactivePageListsProductsAndOpensHiddenScreen() {
        val (page, _) = openPage()
        assertEquals(
            listOf("Kids Plus 1 Month", "Story Book Set 1", "Story Book Set 2"),
            cards(page).map { it.findViewById<TextView>(R.id.title).text.toString() }
        )

        openHidden(page)
        assertTrue(page.supportFragmentManager.findFragmentByTag("hidden_fragment")!!.isVisible)
        // The hidden screen lists the page's nc-items.
        assertEquals(2, page.findViewById<RecyclerView>(R.id.nc_item_list).adapter!!.itemCount)
    }

    @Test
    fun recreatedPageKeepsOneProductFragment() {
        openPage()
        val page = controller.recreate().get()
        // Recreation must leave only the product fragment the fragment manager restores, not that
        // one plus a newly added one.
        assertEquals(1, page.supportFragmentManager.fragments.count { it.tag == "product_fragment" })
    }

    @Test
    fun hiddenScreenDeletesOwnedItemsOnServer() {
        val (page, viewModel) = openPage()
        val sku = "interactive.book.set2"
        // A function rather than a value, so each check reads the list the view model holds now,
        // after any reload.
        fun set2() = viewModel.productList.value!!.first { it.product.inApp?.sku == sku }.product
        // The store lists the set-2 SKU as a $1.99 in-app item (1,990,000 micros) and lets its
        // billing flow end in a purchase rather than USER_CANCELED.
        BillingStore.addSkuDetails(sku, "inapp", "$1.99", 1_990_000, null)
        BillingStore.allowPurchase(sku)
        cards(page).first { it.findViewById<TextView>(R.id.title).text.toString() == "Story Book Set 2" }
            .findViewById<View>(R.id.purchase_able_touch_area).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The purchase goes ahead only once the kids lock is answered right; the test then waits
        // for the product to show as owned.
        answerKidsLock(right = true)
        TestEnv.await { set2().isSubscribed }

        openHidden(page)
        page.findViewById<View>(R.id.delete_owned_item_all).performClick()
        // The delete-all button reports its result with a toast, so the test waits for the success
        // text before reloading.
        TestEnv.await { ShadowToast.getTextOfLatestToast()?.startsWith("성공했어용") == true }
        // The server no longer has the item: a fresh page shows it unowned.
        viewModel.refreshPage()
        TestEnv.await { !set2().isSubscribed }
    }
}
