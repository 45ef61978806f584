/*
 * Contract for judging a bundle against a product list. It yields one of four answers, and Warning
 * and Impossible carry a purchase-status string.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.data.Product

interface ProductCaseHandler<T : Product> {

    fun check(bundle: ProductBundle<T>, products: List<T>): Answer

    sealed class Answer {
        object Possible : Answer()
        data class Warning(val purchaseStatus: String) : Answer()
        data class Impossible(val purchaseStatus: String) : Answer()
        object Error : Answer()
    }

}
