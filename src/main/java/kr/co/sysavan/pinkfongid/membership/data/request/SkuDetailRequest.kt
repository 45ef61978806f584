/*
 * Requests SKU details from a store: the Google variant also needs a product type string, while
 * Amazon takes only the SKU list.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

sealed class SkuDetailRequest : Request {
  data class Google(
    val skuList: List<String>,
    val type: String,
  ) : SkuDetailRequest()

  data class Amazon(
    val skuList: List<String>,
  ) : SkuDetailRequest()
}
