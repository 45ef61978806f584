/*
 * Contract for handling login results in an activity. init hooks the helper to an activity, and
 * performActivityResult is fed activity results. skuForLoginAfterPurchase holds a SKU that is
 * waiting for a login to finish.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent

import androidx.fragment.app.FragmentActivity

internal interface ActivityResultHelper {
    var skuForLoginAfterPurchase: String?
    fun init(activity: FragmentActivity)
    fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
