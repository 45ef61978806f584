/*
 * Builds the purchase requests for the Google and Amazon stores from a Product, through each
 * branch's companion factory. Google requests are either subscriptions, which may carry an
 * OldReceipt, or one-off NcItem purchases. Each Google request holds the Activity that starts the
 * flow and a type string that defaults from InApp.GoogleType. The factories return null when the
 * product has no inApp details or when an interactive product's type matches neither TotalSubs nor
 * NcItem.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import android.app.Activity

import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Product

sealed class PurchaseRequest : Request {
  sealed class Google : PurchaseRequest() {

    abstract val activity: Activity
    abstract val sku: String
    abstract val type: String

    data class Subs(
      override val activity: Activity,
      override val sku: String,
      val oldReceipt: OldReceipt.Google? = null,
      override val type: String = InApp.GoogleType.Subs.value,
    ) : Google()

    data class NcItem(
      override val activity: Activity,
      override val sku: String,
      override val type: String = InApp.GoogleType.InApp.value,
    ) : Google()

    companion object {
      // 구매가 가능한 Product 가 아닌경우 null 반환
      fun create(
        activity: Activity,
        product: Product,
      ): PurchaseRequest? =
        when (product) {
          is Product.Interactive -> createForInteractive(activity, product)
          is Product.Ptv -> createForPtv(activity, product)
        }

      private fun createForInteractive(
        activity: Activity,
        product: Product.Interactive,
      ): PurchaseRequest? {
        // A product without inApp details cannot be bought, so no request is built.
        val inApp = product.inApp ?: return null

        // product.type is compared with the raw string values. TotalSubs becomes a Subs with a
        // receipt built from the same inApp, NcItem becomes a one-off item, and any other type
        // yields null.
        return when (product.type) {
          Product.Interactive.Type.TotalSubs.value ->
            Subs(
              activity = activity,
              sku = inApp.sku,
              oldReceipt = OldReceipt.Google.create(product.inApp),
            )
          Product.Interactive.Type.NcItem.value ->
            NcItem(
              activity = activity,
              sku = inApp.sku,
            )
          else -> null
        }
      }

      private fun createForPtv(
        activity: Activity,
        product: Product.Ptv,
      ): PurchaseRequest? {
        // A Ptv product with inApp details is always requested as a subscription.
        return product.inApp?.let { inApp ->
          val oldReceipt = OldReceipt.Google.create(product.inApp)
          Subs(
            activity = activity,
            sku = inApp.sku,
            oldReceipt = oldReceipt,
          )
        }
      }
    }
  }

  data class Amazon(
    val sku: String,
  ) : PurchaseRequest() {
    companion object {
      // 구매가 가능한 Product 가 아닌경우 null 반환
      fun create(
        product: Product,
      ): PurchaseRequest? {
        // Only the sku is needed, and a missing inApp or sku yields null.
        return product.inApp?.sku?.let { sku ->
          Amazon(
            sku = sku,
          )
        }
      }
    }
  }
}
