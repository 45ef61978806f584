// What a host app does with the library, run under Robolectric: mvn -q -Pexample verify
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import membership.stub.MembershipStubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * `MembershipExample.run` rewrites below — never mind; see entries.
 */
@RunWith(RobolectricTestRunner::class)
class MembershipExample {
    /**
     * Polls done every 20 ms and drains the Robolectric main looper on each round, so posted
     * callbacks get to run. After 10000 ms it returns without throwing, so a timeout only shows
     * later, for example as "sync: null".
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun run() {
        val server = MembershipStubServer.start()
        System.setProperty("membership.server.url", server.baseUrl)
        System.setProperty("product.server.url", server.baseUrl)

        // setup() creates, starts and resumes the bare Activity, so it can serve as the host
        // context for init and later start the page.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        MembershipManager.init(
            host,
            Config.newBuilder().setServer(Config.Server.Pinkfongtv(false)).setMarket(Config.Market.Google).build()
        )

        var synced: Result<List<String>>? = null
        // The callback arrives asynchronously. waitFor below keeps the looper moving until the
        // callback has set synced.
        MembershipManager.sync(SyncParams.Builder().setCallback { synced = it }.build())
        waitFor { synced != null }
        println("sync: $synced")

        // Robolectric records the activity that the host starts for a result instead of launching
        // it. The recorded intent, extras included, is used below to build ProductActivity by
        // hand.
        MembershipManager.startMembershipPage(host)
        val page = Robolectric.buildActivity(ProductActivity::class.java,
            shadowOf(host).nextStartedActivityForResult.intent).setup().get()
        val list = page.findViewById<RecyclerView>(R.id.product_list)
        // Searches the list's descendants, so this waits until at least one item with a title view
        // has been bound.
        waitFor { list.findViewById<TextView>(R.id.title) != null }
        // Lay the whole list out on one wide row, so that every product card is bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 8000, list.measuredHeight)
        for (i in 0 until list.childCount) {
            val item = list.getChildAt(i)
            // Children with no title view are skipped.
            val title = item.findViewById<TextView>(R.id.title)?.text ?: continue
            println("page: $title | ${item.findViewById<TextView>(R.id.sale_price_text).text}")
        }
        server.stop()
    }
}
