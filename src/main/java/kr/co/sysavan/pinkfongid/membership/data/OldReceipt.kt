/*
 * Builds a Google old receipt from an InApp's old SKU and old purchase token, and returns null
 * when the InApp is null or either value is missing.
 */
package kr.co.sysavan.pinkfongid.membership.data

sealed class OldReceipt {

    data class Google(val sku: String, val token: String) : OldReceipt() {
        companion object {
            fun create(inApp: InApp?): Google? {
                return inApp?.let {
                    val oldSku = inApp.oldSku
                    val oldToken = inApp.oldPurchaseToken
                    if (oldSku == null || oldToken == null) {
                        null
                    } else {
                        Google(oldSku, oldToken)
                    }
                }
            }
        }
    }
}
