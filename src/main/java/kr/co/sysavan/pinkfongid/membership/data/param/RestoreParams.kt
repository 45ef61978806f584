/*
 * Options for restoring purchases, with a callback typed for IAPReceipts and one variant per
 * store: Google adds a full-restore flag and Amazon a reset flag. Each variant is created only
 * through its Builder, whose values the private constructor copies into read-only properties.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class RestoreParams : Params() {
    abstract val callback: ((Result<IAPReceipts>) -> Unit)?


    class Google private constructor(builder: Builder) : RestoreParams() {
        override val callback: ((Result<IAPReceipts>) -> Unit)? = builder.callback
        val isFullRestore: Boolean = builder.isFullRestore

        class Builder : Params.Builder<Builder>() {
            var callback: ((Result<IAPReceipts>) -> Unit)? = null
                private set
            /**
             * False unless setFullRestore(true) is called before build().
             */
            var isFullRestore: Boolean = false
                private set

            fun setCallback(callback: ((Result<IAPReceipts>) -> Unit)) = apply {
                this.callback = callback
            }

            fun setFullRestore(isFullRestore: Boolean) = apply {
                this.isFullRestore = isFullRestore
            }

            override fun build(): Google {
                return Google(this)
            }
        }
    }

    /**
     * Besides isReset, the only field is the callback, copied once at construction as in the
     * Google variant.
     */
    class Amazon private constructor(builder: Builder) : RestoreParams() {
        override val callback: ((Result<IAPReceipts>) -> Unit)? = builder.callback

        // from Amazon
        val isReset: Boolean = builder.isReset

        class Builder : Params.Builder<Builder>() {
            var callback: ((Result<IAPReceipts>) -> Unit)? = null
                private set

            // from Amazon
            var isReset: Boolean = false
                private set

            fun setCallback(callback: ((Result<IAPReceipts>) -> Unit)) = apply {
                this.callback = callback
            }

            // from Amazon
            fun setReset(isReset: Boolean): Builder {
                this.isReset = isReset
                return this
            }

            override fun build(): Amazon {
                return Amazon(this)
            }
        }
    }
}
