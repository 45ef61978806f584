/*
 * Defines the top-level receipt payload for each store and a token hash for a set of receipts.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName
import java.math.BigInteger
import java.security.MessageDigest
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager

sealed class IAPReceipts {
    abstract val receiptData: IAPReceiptData

    data class Google(
        @SerializedName("receipt_data")
        override val receiptData: IAPReceiptData.Google
    ) : IAPReceipts()

    /**
     * Sandbox defaults to the Amazon market config's flag, or false for other markets.
     */
    data class Amazon(
        @SerializedName("receipt_data")
        override val receiptData: IAPReceiptData.Amazon,
        @SerializedName("sandbox")
        val isSandBox: Boolean =
            (MembershipManager.config.market as? Config.Market.Amazon)?.isSandbox ?: false
    ) : IAPReceipts()
}

/**
 * Sorting makes the hash independent of receipt order. Tokens are joined without a separator, and
 * the 64-byte SHA-512 digest is printed as 128 zero-padded hex digits.
 */
fun List<IAPReceipt>.toTokenHash() : String{
    val tokens = this.map { it.token }
    val joinedBytes = (tokens.sorted().joinToString("")).toByteArray()
    val md = MessageDigest.getInstance("SHA-512")
    md.reset()
    md.update(joinedBytes)
    return String.format("%0128x", BigInteger(1, md.digest()))
}
