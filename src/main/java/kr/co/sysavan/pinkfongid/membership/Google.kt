package kr.co.sysavan.pinkfongid.membership

import kr.co.sysavan.pinkfongid.membership_google.GoogleMarketManager

/** The Google Play market module (Market.GOOGLE_PLAY.pkg). */
class Google : AppStore {
    /**
     * Returns the class, not an instance. The caller builds it with a Context.
     */
    override fun getAppStoreClass(): Class<*> = GoogleMarketManager::class.java
}
