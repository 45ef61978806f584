/*
 * Describes a POST request whose body is the in-app purchase receipts, along with headers, login
 * state, market and application identifiers.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Market

/**
 * The defaults take the current market name and application id at construction time.
 */
internal data class ReceiptRequest(
  override val header: Headers,
  override val body: IAPReceipts,
  val isLoggedIn: Boolean,
  val marketName: String = Market.current.marketName,
  val applicationId: String = MembershipManager.applicationId
) : PostRequest<IAPReceipts>()
