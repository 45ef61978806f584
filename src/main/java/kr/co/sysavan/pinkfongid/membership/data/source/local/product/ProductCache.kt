package kr.co.sysavan.pinkfongid.membership.data.source.local.product

import kr.co.sysavan.pinkfongid.membership.data.ProductPage

/** Local copy of the last product page and the pre-live flag. */
interface ProductCache {
    fun getPage(): ProductPage?
    fun setPage(value: ProductPage?)
    fun isPreLive(): Boolean
    fun setPreLive(value: Boolean)
    fun clear()
}
