/*
 * Exercises the Pinkfong TV membership page against the shared test server and the in-memory
 * BillingStore. Before each test, openPage lists four subscription SKUs with store prices and
 * opens the page through MembershipManager, as a host app would. It then waits for the view
 * model's product list. Helpers read the bound product cards, tap them and read the latest dialog,
 * and purchases pass the kids lock through answerKidsLock. The store, the view model's pre-live
 * flag and the PinkfongID sign-in outlive a test, so restore turns pre-live off, empties the store
 * and logs out after each one.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingStore
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.TestEnv
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.PinkfongIDCallback
import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult
import kr.co.sysavan.pinkfongid.membership.ui.dialog.DialogDetailImages
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductViewModelImpl
import kr.co.sysavan.pinkfongid.membership.ui.view.NoticeArea
import kr.co.sysavan.pinkfongid.membership.ui.view.ProductImageView
import kr.co.sysavan.pinkfongid.membership.ui.view.Radiusable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PtvProductPageTest {
    private lateinit var controller: ActivityController<ProductActivity>
    private lateinit var page: ProductActivity
    private lateinit var viewModel: ProductViewModelImpl

    @Before
    fun openPage() {
        val host = TestEnv.host()
        // Prices are in micros, so $3.99 is 3,990,000. The listing test expects the Kids TV 1
        // Month card to sell at the .sale price with ptv.subs.monthly as its original price: (5.99
        // − 3.99) / 5.99 ≈ 0.334, shown as 33%.
        BillingStore.addSkuDetails("ptv.subs.monthly.sale", "subs", "$3.99", 3_990_000, "P1M")
        BillingStore.addSkuDetails("ptv.subs.monthly", "subs", "$5.99", 5_990_000, "P1M")
        BillingStore.addSkuDetails("ptv.subs.yearly", "subs", "$39.99", 39_990_000, "P1Y")
        // This is the price of the Kids Plus 1 Month card, which has no original-price SKU.
        BillingStore.addSkuDetails("total.subs.monthly", "subs", "$7.99", 7_990_000, "P1M")
        MembershipManager.startMembershipPage(host)
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(ProductActivity::class.java.name, intent.component!!.className)
        controller = Robolectric.buildActivity(ProductActivity::class.java, intent).setup()
        page = controller.get()
        viewModel = ViewModelProvider(page).get(ProductViewModelImpl::class.java)
        TestEnv.await { !viewModel.productList.value.isNullOrEmpty() }
    }

    @After
    fun restore() {
        // Turned off through the view model so the next test starts from live products only.
        viewModel.isPreLiveMode = false
        BillingStore.clear()
        // Logs out with a callback that does nothing, because the legacy-SKU test signs a user in.
        MembershipManager.pinkfongId.logout(object : PinkfongIDCallback {
            override fun execute(result: PinkfongIDCallbackResult) {}
        })
    }

    /** The product cards in list order, all laid out on one wide row. */
    private fun cards(): List<View> {
        val list = page.findViewById<RecyclerView>(R.id.product_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 8000, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Gives the first card with that title; throws NoSuchElementException when no card has it.
     */
    private fun card(title: String) = cards().first { it.text(R.id.title) == title }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Taps the card's purchase area and idles, so whatever dialog or kids lock the tap opens is
     * showing when the caller checks.
     */
    private fun tap(title: String) { card(title).findViewById<View>(R.id.purchase_able_touch_area).performClick(); idle() }
    /**
     * Fails unless the latest dialog is still showing, then gives the text of its standard message
     * view.
     */
    private fun latestDialogMessage() = ShadowDialog.getLatestDialog().let {
        assertTrue(it.isShowing)
        it.findViewById<TextView>(android.R.id.message).text.toString()
    }

    @Test
    fun recreatedPageKeepsOneProductFragment() {
        // Recreating the activity must leave one product fragment, not the restored one plus a
        // newly added one.
        page = controller.recreate().get()
        assertEquals(1, page.supportFragmentManager.fragments.count { it.tag == "product_fragment" })
    }

    @Test
    fun localImageStaysWhenRemoteLoadWasPending() {
        // Sizing the view at 100 by 100 and adding it to the page gives the image loader real
        // bounds to load into.
        val view = ProductImageView(page).apply { layoutParams = ViewGroup.LayoutParams(100, 100) }
        page.findViewById<ViewGroup>(R.id.frame).addView(view)
        view.setImage(TestEnv.server.baseUrl + "images/ptv-monthly-m.png", Radiusable.Corner())
        view.setImage(R.drawable.badge_sale, Radiusable.Corner())
        // Sets a remote image, then a local drawable before the remote one can arrive. The loop
        // then idles and sleeps about two seconds in all (40 × 50 ms), so a late remote result
        // would have been applied by now had it not been dropped.
        repeat(40) { idle(); Thread.sleep(50) } // time for the remote image to arrive
        // createdFromResId tells which drawable the view ended with; the local badge must have
        // won.
        assertEquals(R.drawable.badge_sale, shadowOf(view.drawable).createdFromResId)
    }

    @Test
    fun listsServerProductsInSeqOrderWithStorePricesBadgesAndNotices() {
        val cards = cards()
        assertEquals(listOf("Kids Plus 1 Month", "Kids TV 1 Month", "Kids TV 1 Year"), cards.map { it.text(R.id.title) })
        // Each price is the store price followed by the SKU's period: P1M gives "/ month" and P1Y
        // gives "/ year".
        assertEquals(listOf("$7.99 / month", "$3.99 / month", "$39.99 / year"), cards.map { it.text(R.id.sale_price_text) })
        // Original price and discount rate only where the product has an original-price SKU.
        val monthlyPrice = cards[1].findViewById<ViewGroup>(R.id.original_price_area)
        assertEquals("$5.99", (monthlyPrice.getChildAt(0) as TextView).text.toString())
        assertEquals("33%", (monthlyPrice.getChildAt(1) as TextView).text.toString())
        // The Plus card has no original-price SKU, so its discount text is hidden.
        assertEquals(View.GONE, cards[0].findViewById<ViewGroup>(R.id.original_price_area).getChildAt(1).visibility)
        // Not owned: badge shown, no stamp.
        for (card in cards.take(2)) {
            assertTrue(card.shown(R.id.badge_img))
            assertTrue(!card.shown(R.id.stamp))
        }
        // Live notices only, each a title and a description.
        val notices = page.findViewById<NoticeArea>(R.id.notices_area)
        // Four children are two notices, each a title and a description.
        assertEquals(4, notices.childCount)
        assertEquals("Subscriptions renew automatically", (notices.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun productTapWarnsOrPurchasesBehindKidsLock() {
        // Total subscription signed out: the handler warns, the purchasable dialog asks for login.
        tap("Kids Plus 1 Month")
        // The Plus product needs sign-in and the test user is signed out, so the tap shows only
        // the login-required message.
        assertEquals(page.getString(R.string.require_login_when_purchase_subs), latestDialogMessage())
        ShadowDialog.getLatestDialog().dismiss()

        // Ptv subscription: purchasable, but only through the kids lock.
        BillingStore.allowPurchase("ptv.subs.yearly")
        // Records every progress value; the list is still empty after a wrong answer, so the
        // purchase never started.
        val progress = mutableListOf<Boolean>()
        viewModel.progress.observeForever { progress += it }
        tap("Kids TV 1 Year")
        answerKidsLock(right = false)
        assertEquals(emptyList<Boolean>(), progress)
        tap("Kids TV 1 Year")
        answerKidsLock(right = true)
        // Bought: the page reloads with the product stamped subscribed and its badge hidden.
        TestEnv.await { card("Kids TV 1 Year").shown(R.id.stamp) }
        // One true when the purchase started and one false when it ended, for the single
        // right-answered try.
        assertEquals(listOf(true, false), progress)
        assertTrue(!card("Kids TV 1 Year").shown(R.id.badge_img))
    }

    @Test
    fun hiddenScreenPreLiveThenRestoreListsUnpurchasableProduct() {
        val hiddenArea = page.findViewById<View>(R.id.hidden_area)
        // Four taps are one short, so no hidden fragment exists yet; the fifth opens it.
        repeat(4) { hiddenArea.performClick() }
        idle()
        assertEquals(null, page.supportFragmentManager.findFragmentByTag("hidden_fragment"))
        hiddenArea.performClick()
        idle()
        assertTrue(page.supportFragmentManager.findFragmentByTag("hidden_fragment")!!.isVisible)
        assertEquals(3, page.findViewById<RecyclerView>(R.id.legacy_list).adapter!!.itemCount)

        // Pre-live is switched on in the hidden screen, which back then closes. The restore that
        // follows reloads the page, and the pre-live weekly product now shows up.
        page.findViewById<SwitchCompat>(R.id.pre_live_switch).isChecked = true
        page.onBackPressed()
        idle()
        page.findViewById<View>(R.id.restore_btn).performClick()
        // The store holds no purchases, yet the restore still ends in the all-restored toast.
        TestEnv.await { ShadowToast.getTextOfLatestToast() == page.getString(R.string.restore_all_success) }

        // The pre-live product is scheduled for sale: its label says so and a tap shows why it can't be bought.
        val weekly = card("Kids TV 1 Week (pre-live)")
        assertEquals(page.getString(R.string.schedule_for_sale_btn), weekly.text(R.id.sale_price_text))
        tap("Kids TV 1 Week (pre-live)")
        assertEquals(page.getString(R.string.un_purchasable_scheduled_for_sale), latestDialogMessage())
    }

    @Test
    fun termsLinksOpenCustomTabBehindKidsLockBannerShowsDetailImagesBackFinishes() {
        // Clears activities started while opening, so the next check sees only what a link tap
        // starts.
        shadowOf(page).clearNextStartedActivities()
        page.findViewById<View>(R.id.privacy_tos).performClick()
        // A wrong answer opens nothing.
        answerKidsLock(right = false)
        assertEquals(null, shadowOf(page).nextStartedActivity)
        var tab: Intent? = null
        // Each link must start CustomTabWebActivity with its own URL as the url extra, and only
        // after a right answer. After the loop, tab holds the privacy link's intent, the last in
        // the list.
        for ((id, url) in listOf(R.id.tos_btn to R.string.pinkfongtv_notice_url, R.id.pinkfong_service_tos to R.string.pinkfong_total_service_tos_url,
            R.id.pinkfongtv_tos to R.string.pinkfongtv_tos_url, R.id.privacy_tos to R.string.privacy_tos_url)) {
            page.findViewById<View>(id).performClick()
            answerKidsLock(right = true)
            tab = shadowOf(page).nextStartedActivity
            assertEquals(CustomTabWebActivity::class.java.name, tab.component!!.className)
            assertEquals(page.getString(url), tab.getStringExtra("url"))
        }
        // The tab activity hands the link to the browser and finishes.
        val web = Robolectric.buildActivity(CustomTabWebActivity::class.java, tab).setup().get()
        assertEquals(page.getString(R.string.privacy_tos_url), shadowOf(web).nextStartedActivity.dataString)
        assertTrue(web.isFinishing)

        // The stub's banner is a Detail one: a tap shows its two detail images until closed.
        page.findViewById<View>(R.id.header).performClick()
        idle()
        // The detail-images dialog is a fragment found by its tag; closing it removes the tag from
        // the fragment manager.
        val dialog = page.supportFragmentManager.findFragmentByTag("dialog_detail_images") as DialogDetailImages
        val images = dialog.requireView()
        assertEquals(2, images.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.view_pager).adapter!!.itemCount)
        // One indicator per image, so two images give two indicators.
        assertEquals(2, images.findViewById<ViewGroup>(R.id.indicator_area).childCount)
        images.findViewById<View>(R.id.close_btn).performClick()
        idle()
        assertEquals(null, page.supportFragmentManager.findFragmentByTag("dialog_detail_images"))

        page.findViewById<View>(R.id.back).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun hiddenScreenBuysLegacySkuAndCopiesTokens() {
        repeat(5) { page.findViewById<View>(R.id.hidden_area).performClick() }
        idle()
        val legacy = page.findViewById<RecyclerView>(R.id.legacy_list)
        legacy.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        legacy.layout(0, 0, 1000, legacy.measuredHeight)
        val sku = "pinkfongtv.ko.1year_subscription"
        assertEquals(sku, (legacy.getChildAt(1) as TextView).text.toString())
        BillingStore.addSkuDetails(sku, "subs", "$29.99", 29_990_000, "P1Y")
        val progress = mutableListOf<Boolean>()
        val errors = mutableListOf<Any>()
        viewModel.progress.observeForever { progress += it }
        viewModel.error.observeForever { errors += it }
        // Unpaid: the store answers an error; let through: bought and registered, no error.
        legacy.getChildAt(1).performClick()
        // The SKU is not yet allowed, so the store ends the flow in USER_CANCELED, which reaches
        // the view model as one error.
        TestEnv.await { errors.size == 1 }
        BillingStore.allowPurchase(sku)
        legacy.getChildAt(1).performClick()
        // Both attempts show and then hide progress, true and false each time, so there are four
        // values in all; the error count stays at 1 after the second purchase succeeds.
        TestEnv.await { progress.size == 4 }
        assertEquals(listOf(true, false, true, false), progress)
        assertEquals(1, errors.size)

        // Signed out, the registration issued an rg token: the button copies it.
        val clipboard = page.getSystemService(ClipboardManager::class.java)
        page.findViewById<View>(R.id.rg_token).performClick()
        assertEquals(viewModel.rgToken!!, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The access token is copied only when signed in.
        page.findViewById<View>(R.id.access_token).performClick()
        TestEnv.await { ShadowToast.getTextOfLatestToast() == "AccessToken NULL!" }
        // The failed copy leaves the clipboard still holding the rg token.
        assertEquals(viewModel.rgToken, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Hands PinkfongID a successful login result for user 9301, signing the test user in. The
        // next tap then copies the access token the test server issued for that user.
        PinkfongIDCallbackResult.fromOnActivityResult(android.app.Activity.RESULT_OK,
            Intent().putExtra(PinkfongID.EXTRA_USER_ID, 9301L).putExtra(PinkfongID.EXTRA_USER_EMAIL, "u9301@test"))
        page.findViewById<View>(R.id.access_token).performClick()
        TestEnv.await { clipboard.primaryClip!!.getItemAt(0).text.toString() == "token-9301" }
    }
}
