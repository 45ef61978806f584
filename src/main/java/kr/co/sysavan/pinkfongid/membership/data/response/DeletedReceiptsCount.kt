/*
 * Holds the deleted receipt count, read from a literal dotted JSON key.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeletedReceiptsCount(
  @Expose
  @SerializedName("iapreceipt.GooglemarketReceipt")
  val deletedCount: Int
)
