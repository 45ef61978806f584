/*
 * Describes a GET request for owned items, carrying headers, optional query parameters and token,
 * plus market and application identifiers.
 */
package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.Market

/**
 * The market name and application id defaults are read each time an instance is built without
 * them.
 */
internal data class OwnedItemRequest(
  override val header: Headers,
  override val queryMap: Map<String, String>? = null,
  val rgToken: String? = null,
  val marketName: String = Market.current.marketName,
  val applicationId: String = MembershipManager.applicationId
) : GetRequest()
