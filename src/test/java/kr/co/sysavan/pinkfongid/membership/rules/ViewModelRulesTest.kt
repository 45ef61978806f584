/*
 * Checks that both membership page view models turn each failed restore sync into an offer of the
 * next try and stop at the fifth, using a use case whose page loads, purchases and syncs all fail
 * with a server error. One shared routine drives a view model through tries 1, 4, 5 and 0 and
 * reads its restoreError and retryOver LiveData after idling the main looper. The two tests differ
 * only in which page's view model and case handler they build.
 */
package kr.co.sysavan.pinkfongid.membership.rules

import android.os.Looper
import kotlinx.coroutines.Dispatchers
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductCaseHandlerImpl as InteractiveHandler
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModelImpl as InteractiveViewModel
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductCaseHandlerImpl as PtvHandler
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductViewModelImpl as PtvViewModel

/** The restore retries of both membership pages: each failed sync offers the next try until MAX_RETRY (5). */
@RunWith(RobolectricTestRunner::class)
class ViewModelRulesTest {

    /** A use case whose server is down. */
    private class FailingUseCase : ProductUseCase {
        /**
         * One shared failure value, so every page load, purchase and sync of this use case ends in
         * State.ServerError.
         */
        private val down: Result<ProductPage> = Result.error(State.ServerError)
        override fun setPreLiveMode(isPreLiveMode: Boolean) {}
        override fun isPreLiveMode() = false
        override fun isLoggedIn() = false
        override fun getRgToken(): String? = null
        override fun clearCache() {}
        override suspend fun getPage(accessToken: String?) = down
        override suspend fun getPage() = down
        override suspend fun <T : Request> login(request: T) {}
        override suspend fun <T : Request> purchase(request: T) = down
        override suspend fun sync() = down
    }

    private fun checkRetries(vm: ProductViewModel<*>) {
        var retryOver = 0
        // Counts emissions rather than reading a value, so the checks can tell that tries 1 and 4
        // raised nothing and try 5 raised it exactly once.
        vm.retryOver.observeForever { retryOver++ }
        fun sync(tryCount: Int) {
            vm.sync(tryCount)
            // Runs what the view model posted to the main looper, so its LiveData hold the outcome
            // of this try before the asserts read them.
            shadowOf(Looper.getMainLooper()).idle()
        }
        sync(1)
        // A failed first try offers try 2, so restoreError pairs the failure with the next try
        // number: 1 gives 2, and 4 gives 5.
        assertEquals(State.ServerError to 2, vm.restoreError.value)
        sync(4)
        assertEquals(State.ServerError to 5, vm.restoreError.value)
        assertEquals(0, retryOver)
        sync(5)
        assertEquals("the fifth failure ends the retries", 1, retryOver)
        // restoreError still holds the pair from try 4, because the last failure offers no try 6.
        assertEquals(State.ServerError to 5, vm.restoreError.value)
        // Try numbers start at 1, so 0 is rejected with IllegalArgumentException, which
        // runCatching catches.
        assertTrue(runCatching { vm.sync(0) }.exceptionOrNull() is IllegalArgumentException)
    }

    /**
     * Dispatchers.Unconfined runs the view model's coroutines on the calling thread until they
     * suspend, and the failing use case returns without suspending, so each sync has its result
     * before the looper is idled.
     */
    @Test
    fun ptvSyncRetriesCountUpToMaxRetry() =
        checkRetries(PtvViewModel(FailingUseCase(), PtvHandler(), Dispatchers.Unconfined))

    @Test
    fun interactiveSyncRetriesCountUpToMaxRetry() =
        checkRetries(InteractiveViewModel(FailingUseCase(), InteractiveHandler(), Dispatchers.Unconfined))
}
