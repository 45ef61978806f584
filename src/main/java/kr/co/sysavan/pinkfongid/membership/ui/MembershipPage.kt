/*
 * Contract for a membership page typed by Product. It covers purchase entry points that refresh,
 * log in or check a bundle first, page refresh, sync with an optional try count, and login from an
 * activity with a request code.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest

interface MembershipPage<T : Product> {
    val rgToken: String?

    var isPreLiveMode: Boolean

    fun purchase(request: PurchaseRequest)
    fun refreshAndPurchase(sku: String)
    fun purchaseWithCheck(bundle: ProductBundle<T>, bundleList: List<ProductBundle<T>>)
    fun loginAndPurchase(product: Product)

    fun refreshPage()

    fun sync()
    fun sync(tryCount: Int)

    fun login(activity: Activity, requestCode: Int)
}
