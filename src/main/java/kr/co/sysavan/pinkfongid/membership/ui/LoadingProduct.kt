/*
 * A loading placeholder product. default returns a new list of three on each access.
 */
package kr.co.sysavan.pinkfongid.membership.ui

internal class LoadingProduct : DrawableProduct() {
    companion object {
        val default
            get() = listOf(LoadingProduct(), LoadingProduct(), LoadingProduct())
    }
}
