/*
 * Describes a purchase request whose callback is typed for a list of strings, with Google
 * one-time, Google subscription and Amazon variants like the market purchase parameters. Google
 * variants come only from their Builders; the constructor copies activity, SKU, callback and, for
 * Subs, an optional old receipt, and sets type from InApp.GoogleType. Amazon has a public
 * constructor whose callback defaults to null, so it can be made from a SKU alone.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class PurchaseParams : Params() {
    abstract val sku: String

    abstract val callback: ((Result<List<String>>) -> Unit)?


    sealed class Google : PurchaseParams() {
        abstract val type: String

        interface GoogleInApp

        class NonConsume private constructor(builder: Builder) : Google(), GoogleInApp {
            override val type: String = InApp.GoogleType.InApp.value
            val activity: Activity = builder.activity
            override val callback: ((Result<List<String>>) -> Unit)? = builder.callback
            /**
             * The Elvis throw makes the SKU mandatory: build() fails with IllegalStateException if
             * setSku was skipped.
             */
            override val sku: String = builder.sku ?: throw IllegalStateException("must be has sku")

            class Builder(val activity: Activity) : Params.Builder<Builder>() {
                var sku: String? = null
                    private set
                var callback: ((Result<List<String>>) -> Unit)? = null
                    private set

                fun setSku(sku: String) = apply {
                    this.sku = sku
                }

                fun setCallback(callback: (Result<List<String>>) -> Unit) = apply {
                    this.callback = callback
                }

                override fun build() = NonConsume(this)
            }
        }

        class Subs private constructor(builder: Builder) : Google() {
            /**
             * Fixed per class rather than set on the builder, so every Subs instance carries the
             * subscription type value.
             */
            override val type: String = InApp.GoogleType.Subs.value
            val activity: Activity = builder.activity
            override val callback: ((Result<List<String>>) -> Unit)? = builder.callback
            override val sku: String = builder.sku ?: throw IllegalStateException("must be has sku")
            val oldReceipt: OldReceipt.Google? = builder.oldReceipt

            class Builder(val activity: Activity) : Params.Builder<Builder>() {
                var sku: String? = null
                    private set
                var oldReceipt: OldReceipt.Google? = null
                    private set
                var callback: ((Result<List<String>>) -> Unit)? = null
                    private set

                /**
                 * Takes a non-null String, unlike the market purchase Subs builder, so the
                 * constructor's exception is reached only when this is never called.
                 */
                fun setSku(sku: String) = apply {
                    this.sku = sku
                }

                fun setCallback(callback: (Result<List<String>>) -> Unit) = apply {
                    this.callback = callback
                }

                fun setOldReceipt(oldReceipt: OldReceipt.Google?) = apply {
                    this.oldReceipt = oldReceipt
                }

                override fun build() = Subs(this)
            }
        }
    }

    class Amazon(
        override val sku: String,
        override val callback: ((Result<List<String>>) -> Unit)? = null
    ) : PurchaseParams()
}
