/*
 * A single Kotlin object that sets up shared membership state once and then routes purchase,
 * owned-SKU, sync, logout and cancel calls to one helper. init must come first: its Initializer
 * fills the lateinit fields (config, helper, pinkfongId, applicationId) and the test flag, so most
 * other calls fail with an uninitialized-property error before it. Membership pages open as
 * activities picked by the configured product server. Logout and the more-apps view go through a
 * confirm dialog or kids-lock prompt and report back through optional callbacks.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.moreapps.MoreApps
import kr.co.sysavan.moreapps.MoreAppsNextActionData
import kr.co.sysavan.moreapps.MoreAppsView
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.PinkfongIDConfig
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelper
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelperImpl
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity

@Suppress("unused")
object MembershipManager {
    const val version = "1.2.1"
    internal lateinit var config: Config
    internal lateinit var helper: MembershipHelper
    @JvmStatic
    lateinit var pinkfongId: PinkfongID

    @JvmStatic
    fun init(context: Context, config: Config) {
        // Later calls are ignored once initializer is non-null, so the first config stays even if
        // a different one is passed. If the Initializer constructor throws, config is already set
        // but initializer stays null, so a later call tries again.
        initializer ?: run {
            this.config = config
            initializer = Initializer(context, config)
        }
    }

    @JvmStatic
    fun purchaseSubs(params: PurchaseParams) {
        // Subscriptions and in-app items go through the same helper.purchase; any difference
        // between them has to be carried in params.
        helper.purchase(params)
    }

    @JvmStatic
    fun purchaseInApp(params: PurchaseParams) {
        helper.purchase(params)
    }

    @JvmStatic
    fun getOwnedVSKUs(): List<String> {
        return helper.getPermissions()
    }

    @JvmStatic
    fun sync(params: SyncParams) {
        helper.sync(params)
    }

    @JvmStatic
    @JvmOverloads
    fun startMembershipPage(activity: Activity, bundle: Bundle? = null, reqCode: Int = 8224) {
        // Needs init, because config is read here. Pinkfongtv and Interactive map to two
        // ProductActivity classes with the same name in different packages, and any other server
        // type throws IllegalArgumentException.
        val clz = when (config.productServer) {
            is Config.Server.Pinkfongtv -> ProductActivity::class.java
            is Config.Server.Interactive -> kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity::class.java
            else -> throw IllegalArgumentException()
        }

        val intent = Intent(activity, clz)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        // This extra is added after the caller's bundle, so it replaces any "screen_orientation"
        // value the bundle carried.
        intent.putExtra("screen_orientation", config.isScreenVertical)
        // The result comes back to the caller's onActivityResult with reqCode, which defaults to
        // 8224.
        activity.startActivityForResult(intent, reqCode)
    }

    @JvmStatic
    @JvmOverloads
    fun showKidsLock(context: Context, onSuccess: (() -> Unit)? = null, onFailure: (() -> Unit)? = null) {
        KidsLock(context, onSuccess, onFailure).show()
    }

    @JvmStatic
    fun showLogoutConfirmPopupIfNeed(activity: Activity, onCallback: ((Int) -> Unit)?) {
        // Confirmation is only asked when a subscription is owned locally
        if (helper.getOwnedItemsFromLocal().any { it.isSubscription() }) {
            // When the activity is finishing, no dialog is built and logout starts at once.
            if (activity.isFinishing) {
                logoutAndSync(onCallback)
            } else {
                val dialog = AlertDialog.Builder(activity)
                        .setMessage(R.string.logout_confirm)
                        .setNegativeButton(R.string.membership_do_logout, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, which: Int) {
                                logoutAndSync(onCallback)
                                di.dismiss()
                            }
                        }).setPositiveButton(R.string.membership_cancel, object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, which: Int) {
                                onCallback?.invoke(LogoutResult.Cancel.value)
                                di.dismiss()
                            }
                        })
                        .create()
                dialog.show()
            }
        } else {
            logoutAndSync(onCallback)
        }
    }

    /**
     * Turns the helper's Result into an Int code: Success gives LogoutResult.Ok.value and Error
     * gives LogoutResult.Failure.value. With a null callback the logout still runs and nothing is
     * reported.
     */
    private fun logoutAndSync(onCallback: ((Int) -> Unit)?) {
        helper.logoutAndSync { result ->
            val resultCode = when(result) {
                is Result.Success -> LogoutResult.Ok.value
                is Result.Error -> LogoutResult.Failure.value
            }
            onCallback?.invoke(resultCode)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun showMoreApps(activity: Activity, startMembershipPageReqCode: Int = 8224, onClosedMoreAppsView: (() -> Unit)? = null) {
        // The more-apps view asks for a kids-lock check through this delegate, and its Runnables
        // are wrapped as the success and failure lambdas that KidsLock expects.
        MoreApps.showMoreAppsView(activity, object : MoreAppsView.ShowKidsLockDelegate {
            override fun showKidsLockForMoreApps(view: MoreAppsView, name: String, onSuccess: Runnable, onFail: Runnable) {
                KidsLock(activity,
                    { onSuccess.run() },
                    { onFail.run() }
                ).show()
            }
        }, object : MoreAppsView.OnCloseMoreAppsHandler {
            // Null data, or any action other than opening the membership page, calls
            // onClosedMoreAppsView. The membership-page action instead opens the page with no
            // bundle and the given request code, and then onClosedMoreAppsView is not called.
            override fun onCloseMoreApps(view: MoreAppsView, data: MoreAppsNextActionData?) {
                if (data != null) {
                    if (!data.isOpenMembershipPageAction()) {
                        onClosedMoreAppsView?.invoke()
                    } else {
                        startMembershipPage(activity, reqCode = startMembershipPageReqCode)
                    }
                } else {
                    onClosedMoreAppsView?.invoke()
                }
            }
        })
    }

    @JvmStatic
    fun cancelAll() {
        helper.cancelAll()
    }

    private class Initializer(context: Context, config: Config) {
        private val appInfo = context.packageManager.getPackageInfo(context.packageName, 0)

        /**
         * The steps run in the order written, and helper is assigned last, so it is only set when
         * every earlier step has finished without throwing.
         */
        init {
            applicationId = appInfo.packageName
            isTest = config.productServer.isTest
            Api.init(config)

            Market.init(context.applicationContext)
            Headers.fillDefault(appInfo)
            // Only the application context is handed on here, so no Activity passed to init is
            // kept by the created objects.
            pinkfongId = createPinkfongId(context.applicationContext, config)

            val membershipUseCase = Injector.provideMembershipUseCase(context.applicationContext)
            val productUseCase = Injector.provideProductUseCase(context.applicationContext)
            helper = MembershipHelperImpl(membershipUseCase, productUseCase)
        }

        private fun createPinkfongId(context: Context, config: Config): PinkfongID {
            val pinkfongId = PinkfongID.getInstance(context.applicationContext)

            // The same isTest flag that is stored above picks between the test and the production
            // PinkfongID configuration.
            val pinkfongIdConfig = if (config.productServer.isTest) {
                PinkfongIDConfig.createInstanceForTest(context.applicationContext)
            } else {
                PinkfongIDConfig.createInstance(context.applicationContext)
            }

            pinkfongId.initialize(pinkfongIdConfig)
            return pinkfongId
        }
    }

    /**
     * Holds the package name from this app's own package info, written by Initializer.
     */
    internal lateinit var applicationId: String

    internal var isTest: Boolean = false
    /**
     * A non-null value marks init as done.
     */
    private var initializer: Initializer? = null
}
