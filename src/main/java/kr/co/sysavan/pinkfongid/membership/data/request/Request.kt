package kr.co.sysavan.pinkfongid.membership.data.request

/**
 * Marker for everything handed to a remote, repository or use case call.
 */
interface Request
