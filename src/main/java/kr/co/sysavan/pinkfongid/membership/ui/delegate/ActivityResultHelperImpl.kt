/*
 * Links a ProductViewModel's login-before-purchase requests to the activity's login results. Once
 * init has run, each purchaseAfterLogin event records the product's SKU and starts a login tagged
 * LoginAndPurchase. performActivityResult routes results by request code. A successful plain login
 * syncs; a successful LoginAndPurchase buys the recorded SKU, or syncs if none was recorded.
 * Failures show a toast unless the user cancelled.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer

import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.pinkfongid.membership.util.toast

internal class ActivityResultHelperImpl(
    private val viewModel: ProductViewModel<*>
) : ActivityResultHelper {

    override var skuForLoginAfterPurchase: String? = null

    override fun init(activity: FragmentActivity) {
        // The observer is bound to the activity's lifecycle, and each call to init adds another
        // observer.
        viewModel.purchaseAfterLogin.observe(activity, Observer<Product> { product ->
            skuForLoginAfterPurchase = product.inApp?.sku
            viewModel.login(activity, RequestCode.LoginAndPurchase.code)
        })
    }

    override fun performActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // Any other request code is ignored.
        when (requestCode) {
            RequestCode.Login.code -> handleLogin(activity, resultCode, data)
            RequestCode.LoginAndPurchase.code -> handleLoginAndPurchase(activity, resultCode, data)
        }
    }

    private fun handleLogin(activity: Activity, resultCode: Int, data: Intent?) {
        val result = PinkfongIDCallbackResult.fromOnActivityResult(resultCode, data)
        when {
            result.success -> viewModel.sync()
            !result.success -> {
                // A cancelled login does nothing: no sync and no toast.
                if (result.isAuthCancelled()) return
                activity.toast(result.getErrorDescription(activity))
            }
        }
    }

    private fun handleLoginAndPurchase(activity: Activity, resultCode: Int, data: Intent?) {
        val result = PinkfongIDCallbackResult.fromOnActivityResult(resultCode, data)
        when {
            result.success -> {
                val sku = skuForLoginAfterPurchase
                if (sku != null) {
                    viewModel.refreshAndPurchase(sku)
                    // The SKU is cleared after use so that a later LoginAndPurchase result cannot
                    // buy the same item again.
                    skuForLoginAfterPurchase = null
                } else {
                    viewModel.sync()
                }
            }
            !result.success -> {
                if (result.isAuthCancelled()) return
                activity.toast(result.getErrorDescription(activity))
            }
        }
    }

}
