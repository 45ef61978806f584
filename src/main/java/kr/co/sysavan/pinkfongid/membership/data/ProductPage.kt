/*
 * Models a product page that Gson decodes from JSON, in two variants that read the same keys and
 * differ only in their product type.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

sealed class ProductPage {

    /**
     * Every field is nullable, so a key missing from the JSON leaves that field null.
     */
    data class Ptv(@Expose @SerializedName("navigation_header") val header: NavigationHeader?, @Expose @SerializedName("products") val products: List<Product.Ptv>?, @Expose @SerializedName("notices") val notices: List<Notice>?) : ProductPage()

    data class Interactive(@Expose @SerializedName("navigation_header") val header: NavigationHeader?, @Expose @SerializedName("products") val products: List<Product.Interactive>?, @Expose @SerializedName("notices") val notices: List<Notice>?) : ProductPage()

}
