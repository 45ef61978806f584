/*
 * A common contract for views that fill themselves from a ProductBundle of any Product type.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle

interface ProductBindable {
    fun <T : Product> setProduct(bundle: ProductBundle<T>)
}
