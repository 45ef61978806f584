/*
 * Product-page replies share the result flag and the data key, and differ only in the page type
 * parsed.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.data.ProductPage

/**
 * Because the class is sealed, a when expression over it must handle both Ptv and Interactive.
 */
sealed class ProductPageResponse {
  data class Ptv(
    @SerializedName("result")
    val result: Boolean,
    @SerializedName("data")
    val productPage: ProductPage.Ptv
  ) : ProductPageResponse()

  data class Interactive(
    @SerializedName("result")
    val result: Boolean,
    @SerializedName("data")
    val productPage: ProductPage.Interactive
  ) : ProductPageResponse()
}
