package kr.co.sysavan.pinkfongid.membership.ui

/**
 * An item the product list can draw: a real ProductBundle or a loading / failed placeholder.
 * Placeholders hide nothing; ProductBundle overrides the three checks.
 */
sealed class DrawableProduct {
    /**
     * A new placeholder subclass inherits these defaults and keeps every part visible.
     */
    open fun isBadgeInvisible(): Boolean = false
    open fun isOriginalPriceInvisible(): Boolean = false
    open fun isDiscountRateInvisible(): Boolean = false
}
