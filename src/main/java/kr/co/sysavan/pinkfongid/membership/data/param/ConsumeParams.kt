/*
 * Carries the SKU and optional result callback for a consume request; Google is the only variant,
 * and its private constructor means instances come only from Google.Builder.build().
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class ConsumeParams : Params() {
    abstract val callback: ((Result<ConsumeResult>) -> Unit)?

    class Google private constructor(builder: Builder) : ConsumeParams() {
        override val callback: ((Result<ConsumeResult>) -> Unit)? = builder.callback
        val sku: String = builder.sku

        // The SKU is a constructor argument, so unlike the purchase builders, build() cannot fail
        // for a missing SKU.
        class Builder(val sku: String) : Params.Builder<Builder>() {
            var callback: ((Result<ConsumeResult>) -> Unit)? = null
                private set

            fun setCallback(callback: (Result<ConsumeResult>) -> Unit) = apply {
                this.callback = callback
            }

            override fun build() = Google(this)
        }
    }
}
