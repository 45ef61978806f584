/*
 * Pairs a numeric owner id with an email as a UserInfo.
 */
package kr.co.sysavan.pinkfongid.membership.data

data class PidUserInfo(
    val ownerId: Long,
    val email: String
) : UserInfo()
