package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/** A REST GET call: headers and optional query parameters. */
internal abstract class GetRequest : Request {
    abstract val header: Headers
    /**
     * Null when the call sends no query parameters.
     */
    abstract val queryMap: Map<String, String>?
}
