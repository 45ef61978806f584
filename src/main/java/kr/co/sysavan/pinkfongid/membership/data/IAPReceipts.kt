package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager

sealed class IAPReceipts {
    abstract val receiptData: IAPReceiptData

    data class Google(
        @SerializedName("receipt_data")
        override val receiptData: IAPReceiptData.Google
    ) : IAPReceipts()

    /**
     * The sandbox default is read from the config when the object is built. It is false unless the
     * configured market is Amazon.
     */
    data class Amazon(
        @SerializedName("receipt_data")
        override val receiptData: IAPReceiptData.Amazon,
        @SerializedName("sandbox")
        val isSandBox: Boolean =
            (MembershipManager.config.market as? Config.Market.Amazon)?.isSandbox ?: false
    ) : IAPReceipts()
}
