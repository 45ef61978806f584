package kr.co.sysavan.pinkfongid.membership.ui

/**
 * An activity that can show the hidden (developer) screen.
 */
interface HiddenViewAccessible {
    /**
     * Implementers decide what the hidden screen is and how it opens.
     */
    fun showHiddenView()
}
