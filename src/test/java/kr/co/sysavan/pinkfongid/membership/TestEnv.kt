package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.BillingStore
import kr.co.sysavan.pinkfongid.PinkfongIDCallback
import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import membership.stub.MembershipStubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * One stub server and one MembershipManager.init for the whole run: Robolectric keeps one sandbox,
 * so the first init (Pinkfongtv server, Google market) holds for every test class.
 */
object TestEnv {
    /**
     * Lazy, so the stub server starts only once, and both server URLs are set as system properties
     * before any init reads them.
     */
    val server: MembershipStubServer by lazy {
        MembershipStubServer.start().also {
            System.setProperty("membership.server.url", it.baseUrl)
            System.setProperty("product.server.url", it.baseUrl)
        }
    }

    fun host(): Activity {
        // Touching the server here makes sure it has started and the URL properties are set before
        // init runs.
        server
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Runs for every host, but per the note above only the first init's server and market
        // hold.
        MembershipManager.init(
            activity,
            Config.newBuilder().setServer(Config.Server.Pinkfongtv(false)).setMarket(Config.Market.Google).build()
        )
        return activity
    }

    /** Empties the store, signs out and syncs (signed out with no receipts: the membership cache empties). */
    fun reset() {
        BillingStore.clear()
        MembershipManager.pinkfongId.logout(object : PinkfongIDCallback {
            override fun execute(result: PinkfongIDCallbackResult) {}
        })
        // This flag is set by the sync callback; await keeps the main thread running until that
        // callback fires.
        var done = false
        MembershipManager.sync(SyncParams.Builder().setCallback { done = true }.build())
        await { done }
    }

    /** Runs main-looper work until [done] holds, giving Dispatchers.IO work real time. */
    fun await(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Idles the main looper, then sleeps 20 ms so IO threads can progress; after 10 s by
        // default, check throws IllegalStateException.
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One last idle runs whatever the step that made done true posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
