/*
 * Describes a purchase request whose callback is typed for IAPReceipts, with Google variants for
 * one-time and subscription products and an Amazon variant. Google variants are made through their
 * Builders: each constructor copies the builder's activity, SKU and callback and fixes type from
 * InApp.GoogleType, so callers pick the product kind by picking the class. The Amazon variant is a
 * data class whose internal constructor limits creation to the same module.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class MarketPurchaseParams : Params() {
    abstract val sku: String

    abstract val callback: ((Result<IAPReceipts>) -> Unit)?


    sealed class Google : MarketPurchaseParams() {
        abstract val type: String

        // Marker implemented only by NonConsume here, so an is-check separates a one-time product
        // from Subs.
        interface GoogleInApp

        class NonConsume private constructor(builder: Builder) : Google(), GoogleInApp {
            override val type: String = InApp.GoogleType.InApp.value
            val activity: Activity = builder.activity
            override val callback: ((Result<IAPReceipts>) -> Unit)? = builder.callback
            /**
             * The throw runs inside the constructor, so build() throws IllegalStateException when
             * setSku was never called.
             */
            override val sku: String = builder.sku ?: throw IllegalStateException("must be has sku")

            class Builder(val activity: Activity) : Params.Builder<Builder>() {
                var sku: String? = null
                    private set
                var callback: ((Result<IAPReceipts>) -> Unit)? = null
                    private set

                fun setSku(sku: String) = apply {
                    this.sku = sku
                }

                fun setCallback(callback: (Result<IAPReceipts>) -> Unit) = apply {
                    this.callback = callback
                }

                override fun build() = NonConsume(this)
            }
        }

        class Subs private constructor(builder: Builder) : Google() {
            override val type: String = InApp.GoogleType.Subs.value
            val activity: Activity = builder.activity
            override val callback: ((Result<IAPReceipts>) -> Unit)? = builder.callback
            override val sku: String = builder.sku ?: throw IllegalStateException("must be has sku")
            /**
             * Null unless the builder got a receipt through setOldReceipt; unlike the other fields
             * it can be reassigned after build.
             */
            var oldReceipt: OldReceipt.Google? = builder.oldReceipt

            class Builder(val activity: Activity) : Params.Builder<Builder>() {
                var sku: String? = null
                    private set
                var oldReceipt: OldReceipt.Google? = null
                    private set
                var callback: ((Result<IAPReceipts>) -> Unit)? = null
                    private set
                private var type: String? = null

                /**
                 * Accepts null, which clears any SKU set earlier; build() then throws because the
                 * constructor requires a SKU.
                 */
                fun setSku(sku: String?) = apply {
                    this.sku = sku
                }

                fun setCallback(callback: (Result<IAPReceipts>) -> Unit) = apply {
                    this.callback = callback
                }

                fun setOldReceipt(oldReceipt: OldReceipt.Google?) = apply {
                    this.oldReceipt = oldReceipt
                }

                override fun build(): Subs {
                    return Subs(this)
                }
            }
        }
    }

    data class Amazon internal constructor(
        override val sku: String,
        override val callback: ((Result<IAPReceipts>) -> Unit)?
    ) : MarketPurchaseParams()
}
