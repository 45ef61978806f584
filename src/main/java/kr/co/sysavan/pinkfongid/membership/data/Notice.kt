/*
 * Gson-mapped notice entry holding a title, a description, an update date string, a sequence
 * number and a status that defaults to live.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.R

data class Notice(
    @SerializedName("title") @Expose val title: String,
    @SerializedName("description") @Expose val description: String,
    @SerializedName("latest_update_date") @Expose val latestUpdate: String,
    @SerializedName("seq") @Expose val sequence: Int,
    @SerializedName("status") @Expose val status: String = "live",
) {
    companion object {
        /**
         * Builds a one-item fallback list from string resources, with an empty update date,
         * sequence 0 and the default live status.
         */
        fun makeDefault(context: Context) = listOf(
            Notice(
                context.getString(R.string.default_notice_title_1_for_interactive),
                context.getString(R.string.default_notice_desc_1_for_interactive),
                "",
                0
            )
        )
    }
}
