package kr.co.sysavan.pinkfongid.membership.data.request.restapi

import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/** A REST POST call: headers and a body of type T. */
internal abstract class PostRequest<T> : Request {
    abstract val header: Headers
    /**
     * Each subclass fixes T to the type of its own payload.
     */
    abstract val body: T
}
