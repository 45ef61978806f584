/*
 * Holds the outcome of consuming a Google purchase: its token, response code and optional message.
 */
package kr.co.sysavan.pinkfongid.membership.data

sealed class ConsumeResult {
    data class Google(
        val purchaseToken: String?,
        val responseCode: Int,
        val debugMessage: String? = null
    ): ConsumeResult()
}
