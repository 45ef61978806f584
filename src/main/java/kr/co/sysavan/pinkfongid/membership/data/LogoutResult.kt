package kr.co.sysavan.pinkfongid.membership.data

/** What showLogoutConfirmPopupIfNeed hands its callback, as value. */
enum class LogoutResult(val value: Int) {
    /**
     * Callers receive these numbers, so changing one changes what they see.
     */
    Ok(0),
    Failure(1),
    Cancel(2)
}
