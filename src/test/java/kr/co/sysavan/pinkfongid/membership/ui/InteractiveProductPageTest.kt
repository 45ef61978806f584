package kr.co.sysavan.pinkfongid.membership.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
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

@RunWith(RobolectricTestRunner::class)
class InteractiveProductPageTest {
    private var savedConfig: Config? = null

    @After
    fun restore() {
        savedConfig?.let { MembershipManager.config = it }
        TestEnv.server.productKind = "Pinkfongtv"
    }

    @Test
    fun interactivePageListsProductsAndOpensHiddenScreen() {
        val host = TestEnv.host()
        savedConfig = MembershipManager.config
        MembershipManager.config = Config.newBuilder().setServer(Config.Server.Interactive(false)).setMarket(Config.Market.Google).build()
        TestEnv.server.productKind = "Interactive"

        MembershipManager.startMembershipPage(host)
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(ProductActivity::class.java.name, intent.component!!.className)
        val page = Robolectric.buildActivity(ProductActivity::class.java, intent).setup().get()
        val viewModel = ViewModelProvider(page).get(ProductViewModelImpl::class.java)
        TestEnv.await { !viewModel.productList.value.isNullOrEmpty() }

        val list = page.findViewById<RecyclerView>(R.id.product_list)
        list.measure(View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 8000, list.measuredHeight)
        assertEquals(
            listOf("Pinkfong Plus 1 Month", "Story Book Set 1", "Story Book Set 2"),
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() }
        )

        val hiddenArea = page.findViewById<View>(R.id.hidden_area)
        repeat(5) { hiddenArea.performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.supportFragmentManager.findFragmentByTag("hidden_fragment")!!.isVisible)
        // The hidden screen lists the page's nc-items.
        assertEquals(2, page.findViewById<RecyclerView>(R.id.nc_item_list).adapter!!.itemCount)
    }
}
