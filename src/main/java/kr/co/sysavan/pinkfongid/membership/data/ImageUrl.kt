/*
 * Gson-mapped record of one image, holding its id and small, medium and large URLs, usable
 * wherever a Banner is expected.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ImageUrl(
    @SerializedName("image_id") @Expose val imageId: String,
    @SerializedName("small") @Expose val small: String,
    @SerializedName("medium") @Expose val medium: String,
    @SerializedName("large") @Expose val large: String,
) : Banner
