/*
 * Picks the app store build at runtime through reflection. It probes for known marker classes and
 * instantiates the first one found as an AppStore. It then asks that store for a MarketManager
 * class and builds that class with the application context. INSTANCE is lateinit, so init must run
 * before it is read; current stays NOT_FOUND until a probe succeeds.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.AppStore
import kr.co.sysavan.pinkfongid.membership.MarketManager

enum class Market(val pkg: String, val marketName: String) {
    GOOGLE_PLAY(
            "kr.co.sysavan.pinkfongid.membership.Google",
            "googlemarket"
    ),
    AMAZON(
            "kr.co.sysavan.pinkfongid.membership.Amazon",
            "amazon"
    ),
    /**
     * Default of current; it is never probed by findMarketCls.
     */
    NOT_FOUND("NOT_FOUND!!", "NOT_FOUND!!");

    companion object {

        lateinit var INSTANCE: MarketManager
        var current: Market = NOT_FOUND

        fun init(context: Context): MarketManager {
            val marketClass: Class<*> = createStore().getAppStoreClass()
            // getConstructor finds only a public constructor taking exactly one Context.
            val ctor = marketClass.getConstructor(Context::class.java)
            return (ctor.newInstance(context.applicationContext) as MarketManager).apply {
                INSTANCE = this
            }
        }

        /**
         * Probe order is AMAZON then GOOGLE_PLAY; with both present, the Amazon class name is
         * returned and current ends as GOOGLE_PLAY.
         */
        private fun createStore(): AppStore = createMarketInstance(findMarketCls(AMAZON, GOOGLE_PLAY))

        // Every market whose class is present updates current; the first found class name is returned
        private fun findMarketCls(vararg markets: Market): String {
            val foundClassNames = mutableListOf<String?>()
            markets.forEach { market ->
                foundClassNames.add(
                        try {
                            Class.forName(market.pkg).name.also { current = market }
                        } catch (e: ClassNotFoundException) {
                            null
                        }
                )
            }

            return when {
                // With no class found, ClassNotFoundException propagates out of init.
                foundClassNames.filterNotNull().isNotEmpty() -> foundClassNames.filterNotNull().first()
                else -> throw ClassNotFoundException()
            }
        }

        private fun createMarketInstance(marketCls: String): AppStore {
            try {
                val marketClass = Class.forName(marketCls)
                return marketClass.getConstructor().newInstance() as AppStore
            } catch (e: Exception) {
                // Any reflection failure, such as no public no-arg constructor or a class that is
                // not an AppStore, surfaces as a bare IllegalStateException.
                throw IllegalStateException()
            }
        }
    }

}
