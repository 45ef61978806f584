/*
 * Gathers the product server, store market and screen orientation through Builder into one
 * immutable Config, which the private constructor checks when build() runs. The membership server
 * is not set directly: it copies the product server's test flag, timeout and retry. Constructing a
 * Config also writes that timeout and retry into the companion's shared mutable values, so
 * building order matters when several configs exist.
 */
package kr.co.sysavan.pinkfongid.membership

class Config private constructor(builder: Builder) {
    /**
     * A builder with no setServer call makes build() throw IllegalArgumentException here, before
     * the market is checked.
     */
    val productServer = builder.getServer() ?: throw IllegalArgumentException()
    /**
     * For example, Pinkfongtv(isTest = true, timeout = 5000, retry = 2) yields Membership(true,
     * 5000, 2), which selects the membership test URL.
     */
    val membershipServer = Server.Membership(productServer.isTest, productServer.timeout, productServer.retry)
    /**
     * Market is also required; a missing market throws only after the server check has passed.
     */
    val market = builder.getMarket() ?: throw IllegalArgumentException()

    // The shared defaults follow the product server of the most recently built config.
    init {
        timeout = productServer.timeout
        retry = productServer.retry
    }

    /**
     * False unless setScreenVertical() was called on the builder.
     */
    val isScreenVertical = builder.isScreenVertical()

    /**
     * Each subclass fixes its url once, at construction, from isTest; as data classes, two
     * instances are equal when isTest, timeout and retry match.
     */
    sealed class Server {
        abstract val url: String
        abstract val timeout: Long
        abstract val retry: Int
        abstract val isTest: Boolean

        data class Membership(
            override val isTest: Boolean,
            override val timeout: Long = DEFAULT_TIMEOUT_MILLIS,
            override val retry: Int = DEFAULT_RETRY
        ) : Server() {

            override val url: String = if (isTest) {
                TEST_URL
            } else {
                LIVE_URL
            }

            private companion object {
                const val TEST_URL = "https://membership-test.kidsapp.example"
                const val LIVE_URL = "https://membership.kidsapp.example"
            }
        }

        data class Pinkfongtv(
            override val isTest: Boolean,
            override val timeout: Long = DEFAULT_TIMEOUT_MILLIS,
            override val retry: Int = DEFAULT_RETRY
        ) : Server() {

            override val url: String = if (isTest) {
                TEST_URL
            } else {
                LIVE_URL
            }

            private companion object {
                const val TEST_URL = "https://tv-test.kidsapp.example"
                const val LIVE_URL = "https://tv.kidsapp.example"
            }
        }

        data class Interactive(
            override val isTest: Boolean,
            override val timeout: Long = DEFAULT_TIMEOUT_MILLIS,
            override val retry: Int = DEFAULT_RETRY
        ) : Server() {

            override val url: String = if (isTest) {
                TEST_URL
            } else {
                LIVE_URL
            }

            private companion object {
                const val TEST_URL = "https://interactive-test.kidsapp.example"
                const val LIVE_URL = "https://interactive.kidsapp.example"
            }
        }
    }

    sealed class Market {
        object Google : Market()
        data class Amazon(val isSandbox: Boolean) : Market()
    }

    internal fun getProductServer(): Server {
        return productServer
    }

    internal fun getMembershipServer(): Server.Membership {
        return membershipServer
    }

    internal fun getMarket(): Market {
        return market
    }

    internal fun isScreenVertical(): Boolean {
        return isScreenVertical
    }

    class Builder {
        private var server: Server? = null
        private var market: Market? = null
        /**
         * The builder offers no way to set this back to false once set.
         */
        private var isScreenVertical = false

        fun setServer(server: Server): Builder {
            this.server = server
            return this
        }

        fun setMarket(market: Market): Builder {
            this.market = market
            return this
        }

        fun setScreenVertical(): Builder {
            isScreenVertical = true
            return this
        }

        fun getServer(): Server? = server

        fun getMarket(): Market? = market

        fun isScreenVertical() = isScreenVertical

        /**
         * Each call creates a new Config from the builder's current state and overwrites the
         * companion's timeout and retry.
         */
        fun build(): Config {
            return Config(this)
        }
    }

    companion object {
        const val DEFAULT_TIMEOUT_MILLIS = 10000L
        const val DEFAULT_RETRY = 1

        /**
         * Holds DEFAULT_TIMEOUT_MILLIS until the first Config is constructed.
         */
        var timeout = DEFAULT_TIMEOUT_MILLIS
        var retry = DEFAULT_RETRY

        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
