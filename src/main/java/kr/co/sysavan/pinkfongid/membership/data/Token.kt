/*
 * Holds an rgToken and an access token that is read with a "Bearer " prefix.
 */
package kr.co.sysavan.pinkfongid.membership.data

data class Token (
        private val _accessToken: String?,
        val rgToken: String?
) {
    val accessToken get() = if (_accessToken != null) "Bearer $_accessToken" else null
}
