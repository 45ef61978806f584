/*
 * Image views implement these to set per-corner radii; every method defaults to doing nothing, and
 * every radius defaults to zero.
 */
package kr.co.sysavan.pinkfongid.membership.ui.view

interface Radiusable {

    data class Corner(
        val topLeft: Float = 0f, val topRight: Float = 0f,
        val bottomLeft: Float = 0f, val bottomRight: Float = 0f
    )


    fun setImage(url: String?, corner: Corner) {}
    fun setImage(resId: Int, corner: Corner) {}
    fun setCorner(corner: Corner) {}
}
