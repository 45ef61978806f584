/*
 * Gson model of a delete-owned-items reply, which wraps the nested count object under one JSON
 * key.
 */
package kr.co.sysavan.pinkfongid.membership.data.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class DeleteOwnedItemsResponse(
  @Expose
  @SerializedName("deleted_owneditem_count")
  val deletedOwnedItemCount: DeletedOwnedItemsCount
)
