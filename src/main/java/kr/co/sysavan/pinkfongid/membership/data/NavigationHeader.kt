/*
 * Gson-mapped top banner with an optional image, a kind string, an optional link and optional
 * detail images; Kind lists the accepted kind strings, and Kotlin construction without a kind uses
 * None's value.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class NavigationHeader(
    @SerializedName("top_banner_image") @Expose val imageUrl: ImageUrl?,
    @SerializedName("kind") @Expose val kind: String = Kind.None.value,
    @SerializedName("link") @Expose val link: String? = null,
    @SerializedName("detail_images") @Expose val detailImages: List<ImageUrl>? = null
) : Banner {
    enum class Kind(val value: String) {
        Detail("DETAIL"),
        External("EXTERNAL"),
        None("None")
    }
}
