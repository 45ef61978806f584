/*
 * Robolectric tests for the more-apps overlay opened through MembershipManager, and for
 * MoreAppsDialog. The helpers open the overlay on the host activity and replay the page start its
 * WebViewClient would see. They invoke the JavaScript bridge's call method by reflection with a
 * JSON body, and answer the kids lock dialog by multiplying the two numbers in its message. Each
 * test then checks which intent was started, which dialog appeared and whether the overlay left
 * the content view.
 */
package kr.co.sysavan.moreapps

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.EditText
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.TestEnv
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kr.co.sysavan.pinkfongid.membership.R as MR

@RunWith(RobolectricTestRunner::class)
class MoreAppsTest {
    private lateinit var activity: Activity
    /**
     * Counts calls of the close callback given to showMoreApps; it rises by one for each close
     * that is not the membership action.
     */
    private var closed = 0
    private val pkg = "kr.co.sysavan.pinkfongid.membership"
    /**
     * The first URL expected: the production address with utm_source set to the package and
     * utm_medium set to app_googlemarket.
     */
    private val start = MoreApps.MOREAPPS_URL_PRODUCTION + "?utm_source=$pkg&utm_medium=app_googlemarket"

    @Before
    fun setUp() {
        activity = TestEnv.host()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun content() = activity.findViewById<ViewGroup>(android.R.id.content)

    /** Opens the overlay through MembershipManager and puts the WebView on [page], as its WebViewClient would. */
    private fun show(page: String = start): MoreAppsView {
        MembershipManager.showMoreApps(activity) { closed++ }
        idle()
        // The overlay is taken as the last child of the content view, so each show call finds the
        // newest one.
        val view = content().getChildAt(content().childCount - 1) as MoreAppsView
        val web = view.dwebView
        // The page URL given here decides whether later bridge calls are honoured, as the
        // other-origin test shows.
        shadowOf(web).webViewClient.onPageStarted(web, page, null)
        return view
    }

    private fun call(view: MoreAppsView, method: String, data: Any?): JSONObject {
        val bridge = shadowOf(view.dwebView).getJavascriptInterface("_dsbridge")
        // The bridge is looked up under the name _dsbridge. Its call method gets the method name
        // and a JSON string whose data field holds the argument, or JSON null.
        val answer = bridge.javaClass.getMethod("call", String::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(bridge, method, JSONObject().put("data", data ?: JSONObject.NULL).toString()) as String
        // Idling lets any dialog or activity start posted by the handler happen before the caller
        // asserts.
        idle()
        return JSONObject(answer)
    }

    /** Answers the kids lock dialog right (or wrong) and presses OK. */
    private fun solveKidsLock(right: Boolean = true) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Destructuring takes the first two numbers in the message. With 3 and 4, the right answer
        // is 12 and the wrong one is 13.
        val (a, b) = Regex("\\d+").findAll(shadowOf(dialog).message).map { it.value.toInt() }.toList()
        dialog.findViewById<EditText>(MR.id.kidslock_answer).setText((a * b + if (right) 0 else 1).toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun showMoreApps_loadsStartUrlAndAnswersHostInfo() {
        val view = show()
        assertSame(content(), view.parent)
        assertEquals(start, shadowOf(view.dwebView).lastLoadedUrl)

        val info = call(view, "getHostSystemInfo", null)
        assertEquals(0, info.getInt("code"))
        val data = info.getJSONObject("data")
        assertEquals("googlemarket", data.getString("market"))
        assertEquals(pkg, data.getString("app_bundle_or_pkg"))
        assertEquals("1.09", data.getString("app_version"))
    }

    @Test
    fun installOrLaunchApp_behindKidsLock_opensMarketPage() {
        val view = show()
        // Drains any earlier started intent, so the next check sees only what this call starts.
        nextStarted()
        call(view, "installOrLaunchApp", JSONObject().put("store_id", "com.example.game").put("url_scheme", "examplegame"))
        assertNull(nextStarted())
        solveKidsLock()
        val intent = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(
            "market://details?id=com.example.game&referrer=" +
                java.net.URLEncoder.encode("utm_source=$pkg&utm_medium=moreapps", "UTF-8"),
            intent.dataString
        )
    }

    @Test
    fun openUrl_ignoredFromOtherOrigin_elseBehindKidsLock() {
        val view = show("https://elsewhere.example/moreapps")
        val before = ShadowAlertDialog.getLatestAlertDialog()
        nextStarted()
        call(view, "openUrl", "https://www.example.com/a")
        call(view, "installOrLaunchApp", JSONObject().put("store_id", "com.example.game"))
        // From a foreign origin, neither openUrl nor installOrLaunchApp raises a new dialog or
        // starts anything.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog())
        assertNull(nextStarted())

        val web = view.dwebView
        // Finishing a page on the production address makes the later bridge calls count.
        shadowOf(web).webViewClient.onPageFinished(web, MoreApps.MOREAPPS_URL_PRODUCTION + "list")
        call(view, "openUrl", "https://www.example.com/a")
        // A wrong kids lock answer starts nothing.
        solveKidsLock(right = false)
        assertNull(nextStarted())

        // doubleClickPreventTime is set to 0 before the repeated openUrl, which the test then
        // expects to start the intent.
        view.doubleClickPreventTime = 0
        call(view, "openUrl", "https://www.example.com/a")
        solveKidsLock()
        val intent = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.example.com/a", intent.dataString)

        // An object in place of the URL string is dropped once the lock is solved.
        val other = show()
        call(other, "openUrl", JSONObject().put("url", "https://www.example.com/a"))
        solveKidsLock()
        assertNull(nextStarted())
    }

    @Test
    fun loadErrors_onlyAFailedPageShowsRetry() {
        val view = show()
        val web = view.dwebView
        val client = shadowOf(web).webViewClient
        // A failed request that is not for the main frame must neither reload the page nor show
        // the error layout.
        client.onReceivedError(web, request(Uri.parse(start + "favicon.ico"), mainFrame = false), null)
        assertEquals(start, shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, view.networkErrorLayout.visibility)

        client.onReceivedError(web, request(Uri.parse(start), mainFrame = true), null)
        // After a main-frame error, the view has loaded another URL. Starting that page is what
        // reveals the error layout, and retry then reloads the start URL.
        client.onPageStarted(web, shadowOf(web).lastLoadedUrl, null) // the blank page
        assertEquals(View.VISIBLE, view.networkErrorLayout.visibility)
        view.findViewById<View>(R.id.retry).performClick()
        assertEquals(start, shadowOf(web).lastLoadedUrl)
    }

    private fun request(url: Uri, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = url
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun closePage_membershipActionOpensPage_otherActionAndBackClose() {
        nextStarted()
        var view = show()
        // The membership action removes the overlay and starts ProductActivity without calling the
        // close callback.
        call(view, "closePage", JSONObject().put("action", MoreAppsNextActionData.ACTION_OPEN_MEMBERSHIP_PAGE))
        assertNull(view.parent)
        assertEquals(ProductActivity::class.java.name, nextStarted()!!.component!!.className)
        assertEquals(0, closed)

        view = show()
        // Any other action closes the overlay through the callback and starts nothing.
        call(view, "closePage", JSONObject().put("action", "home").put("tab", "2"))
        assertNull(view.parent)
        assertEquals(1, closed)
        assertNull(nextStarted())

        view = show()
        // Back, sent as a down and up pair, closes the overlay instead of finishing the activity.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
        assertNull(view.parent)
        assertEquals(2, closed)
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun moreAppsDialog_showsViewAndClosesByItsButton() {
        val dialog = MoreAppsDialog(activity)
        dialog.show()
        idle()
        // The dialog's content holds the MoreAppsView as its first child, and its WebView is
        // attached once the dialog is shown.
        val view = dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as MoreAppsView
        assertTrue(view.dwebView.isAttachedToWindow)
        view.findViewById<android.view.View>(R.id.close).performClick()
        idle()
        assertTrue(!dialog.isShowing)
    }
}
