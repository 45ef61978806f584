/*
 * Options for a request that lists owned items: an optional callback typed for a list of OwnedItem
 * and a force-register flag, both fixed when Builder.build() calls the private constructor.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result

class OwnedItemParams private constructor(builder: Builder) : Params() {
    val callback: ((Result<List<OwnedItem>>) -> Unit)? = builder.callback

    val isForceRegister: Boolean = builder.isForceRegister

    class Builder : Params.Builder<Builder>() {
        var callback: ((Result<List<OwnedItem>>) -> Unit)? = null
            private set
        /**
         * A built instance reports false unless setForceRegister(true) was called.
         */
        var isForceRegister: Boolean = false
            private set

        fun setCallback(callback: ((Result<List<OwnedItem>>) -> Unit)) = apply {
            this.callback = callback
        }

        fun setForceRegister(isForceRegister: Boolean) = apply {
            this.isForceRegister = isForceRegister
        }

        override fun build(): OwnedItemParams {
            return OwnedItemParams(this)
        }
    }
}
