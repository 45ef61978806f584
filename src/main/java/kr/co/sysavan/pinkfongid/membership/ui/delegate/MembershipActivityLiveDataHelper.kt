package kr.co.sysavan.pinkfongid.membership.ui.delegate

/**
 * Observes the product view model's streams for a product page activity.
 */
internal interface MembershipActivityLiveDataHelper {
    /**
     * Called from the activity. Each call registers the observer for one stream.
     */
    fun observeMessage()
    fun observeResMessage()
    fun observeRestoreError()
    fun observeRetry()
    fun observeError()
    fun observePurchasableDialog()
    fun observeUnPurchasableDialog()
}
