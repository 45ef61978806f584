/*
 * Carries only the callback that receives a Result of strings, and is set up through a chainable
 * Builder.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.Result

class SyncParams private constructor(
    builder: Builder
) : Params() {
    /**
     * Throws if setCallback was not called before build().
     */
    val callback = builder.callback
    class Builder : Params.Builder<Builder>() {
        lateinit var callback: (Result<List<String>>) -> Unit
            private set
        fun setCallback(callback: (Result<List<String>>) -> Unit) = apply{ this.callback = callback }
        override fun build() = SyncParams(this)
    }
}
