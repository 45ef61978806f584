/*
 * Forwards ActivityResultHelper to a wrapped helper and keeps the pending SKU across activity
 * recreation by storing it in the saved-instance Bundle.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

internal class ActivityResultDelegate(
    private val helper: ActivityResultHelper
) : ActivityResultHelper by helper {

    companion object {
        private const val SKU_FOR_LOGIN_AFTER_PURCHASE = "skuForLoginAfterPurchase"
    }

    fun init(activity: AppCompatActivity, savedInstanceState: Bundle?) {
        // This setter is delegated, so the value lands on the helper's property. On first creation
        // the Bundle is null, which resets the SKU to null. It is restored before the helper is
        // initialised.
        skuForLoginAfterPurchase = savedInstanceState?.getString(SKU_FOR_LOGIN_AFTER_PURCHASE)
        helper.init(activity)
    }

    fun saveInstanceState(outState: Bundle) {
        outState.putString(SKU_FOR_LOGIN_AFTER_PURCHASE, skuForLoginAfterPurchase)
    }
}
