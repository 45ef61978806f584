package kr.co.sysavan.pinkfongid.membership

/**
 * A market module that Market.init finds by class name; it names the MarketManager class to build
 * with a Context.
 */
interface AppStore {
    /**
     * The returned class is built with a Context, so it needs a constructor taking one.
     */
    fun getAppStoreClass(): Class<*>
}
