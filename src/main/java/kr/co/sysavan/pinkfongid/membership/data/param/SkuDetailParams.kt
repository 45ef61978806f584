/*
 * Holds the inputs for a SKU detail lookup, with one subclass per store: Google needs a SKU list
 * and a type, Amazon only a SKU list, and both carry the callback that receives the Result. Each
 * subclass is created only through its nested Builder. The Builder's setters return the builder,
 * so calls can be chained. build() then passes the builder to the private constructor, which
 * copies the values and checks them.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.SkuDetail

/**
 * The private constructor keeps subclasses limited to the ones nested here.
 */
abstract class SkuDetailParams private constructor() : Params() {
    abstract val callback: (Result<List<SkuDetail>>) -> Unit

    class Google private constructor(
        builder: Builder
    ) : SkuDetailParams() {
        /**
         * Reading an unset lateinit callback throws UninitializedPropertyAccessException, so
         * setCallback must run before build().
         */
        override val callback: (Result<List<SkuDetail>>) -> Unit = builder.callback
        /**
         * A missing list makes error() throw IllegalStateException inside build(), so a built
         * Google always has a list; an empty list still passes.
         */
        val skuList: List<String> = builder.skuList ?: error("must be has sku list")
        /**
         * The same rule applies to the type: no setType call means build() throws.
         */
        val type: String = builder.type ?: error("must be has type")
        class Builder : Params.Builder<Builder>() {
            lateinit var callback: (Result<List<SkuDetail>>) -> Unit
                private set
            var skuList: List<String>? = null
                private set
            var type: String? = null
                private set
            fun setCallback(callback: (Result<List<SkuDetail>>) -> Unit): Builder = apply {
                this.callback = callback
            }

            fun setSkuList(skuList: List<String>): Builder = apply {
                this.skuList = skuList
            }

            fun setType(type: String): Builder = apply {
                this.type = type
            }

            override fun build() = Google(this)
        }
    }

    class Amazon private constructor(
        builder: Builder
    ) : SkuDetailParams() {
        /**
         * As with Google, setCallback is required before build().
         */
        override val callback: (Result<List<SkuDetail>>) -> Unit = builder.callback
        /**
         * A missing list makes build() throw IllegalStateException.
         */
        val skuList: List<String> = builder.skuList ?: error("must be has sku list")
        class Builder : Params.Builder<Builder>() {
            lateinit var callback: (Result<List<SkuDetail>>) -> Unit
                private set
            var skuList: List<String>? = null
                private set
            fun setCallback(callback: (Result<List<SkuDetail>>) -> Unit): Builder = apply {
                this.callback = callback
            }

            fun setSkuList(skuList: List<String>): Builder = apply {
                this.skuList = skuList
            }

            override fun build() = Amazon(this)
        }
    }
}
