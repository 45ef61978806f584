/*
 * Turns callback-style membership calls into coroutine work. Each async call launches on the main
 * dispatcher, runs its use-case work on the I/O dispatcher, then invokes the caller's callback
 * back on main. Purchase and sync results are reduced to permission strings first. All launches
 * share one supervisor job, which cancelAll uses to stop pending work. Local lookups run
 * synchronously on the caller's thread.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.getPermission
import kr.co.sysavan.pinkfongid.membership.data.param.OwnedItemParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.domain.MembershipUseCase
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase

class MembershipHelperImpl(
    private val membershipUseCase: MembershipUseCase,
    private val productUseCase: ProductUseCase,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : MembershipHelper, CoroutineScope {

    /**
     * A supervisor job keeps one failed call from cancelling its sibling launches or the scope.
     */
    private val job: CompletableJob = SupervisorJob()
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job

    override fun getOwnedItems(params: OwnedItemParams) {
        launch {
            val result = withContext(ioDispatcher) {
                membershipUseCase.fetchOwnedItems()
            }
            params.callback?.invoke(result)
        }
    }

    override fun getOwnedItemsFromLocal(): List<OwnedItem> {
        return membershipUseCase.getOwnedItemsFromLocal()
    }

    override fun getPermissions(): List<String> {
        // Reads the same local list as getOwnedItemsFromLocal and maps it to permission strings.
        return membershipUseCase.getOwnedItemsFromLocal().getPermission()
    }

    override fun purchase(params: PurchaseParams) {
        launch {
            val result = withContext(ioDispatcher) {
                membershipUseCase.purchase(params)
            }

            // Only a success payload is converted, and an Error is passed on unchanged.
            val resultForPurchase: Result<List<String>> = when (result) {
                is Result.Success -> Result.success(result.data.getPermission())
                is Result.Error -> result
            }

            params.callback?.invoke(resultForPurchase)
        }
    }

    override fun sync(params: SyncParams) {
        launch {
            val result = withContext(ioDispatcher) {
                membershipUseCase.sync()
            }

            val resultForSync = when (result) {
                is Result.Success -> Result.success(result.data.getPermission())
                is Result.Error -> result
            }

            params.callback?.invoke(resultForSync)
        }
    }

    override fun logoutAndSync(onResult: (Result<List<OwnedItem>>) -> Unit) {
        launch {
            // Logout and both cache clears finish before sync starts. Unlike sync(), the raw
            // owned-item list is delivered here, not permissions.
            val result = withContext(ioDispatcher) {
                membershipUseCase.logout()
                productUseCase.clearCache()
                membershipUseCase.clearCache()
                membershipUseCase.sync()
            }

            onResult(result)
        }
    }

    override fun cancelAll() {
        // Cancels each child rather than the job itself, so the scope stays active and later
        // launches still run.
        if (job.isActive) {
            for (child in job.children) {
                if (child.isActive)
                    child.cancel()
            }
        }
    }
}
