/*
 * A failure placeholder product holding a drawable id. default builds a fresh list of three on
 * every access.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.R

internal class FailedProduct(val failImgResId: Int = R.drawable.product_fail_img) : DrawableProduct() {
    companion object {
        val default
            get() = listOf(FailedProduct(), FailedProduct(), FailedProduct())
    }
}
