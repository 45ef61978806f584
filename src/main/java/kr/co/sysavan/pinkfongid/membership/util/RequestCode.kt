package kr.co.sysavan.pinkfongid.membership.util

/**
 * Request codes of the sign-in activity started from the product pages; they differ from
 * startMembershipPage's default 8224.
 */
enum class RequestCode(val code: Int) {
    /**
     * A distinct code per flow lets the result handler tell a plain sign-in from one that
     * continues into a purchase.
     */
    Login(8225),
    LoginAndPurchase(8226)
}
