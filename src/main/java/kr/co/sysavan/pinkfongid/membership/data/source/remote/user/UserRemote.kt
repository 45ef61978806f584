package kr.co.sysavan.pinkfongid.membership.data.source.remote.user

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/**
 * The sign-in service. Requests may be null where the call needs none.
 */
interface UserRemote {
    /**
     * login and logout report only success or failure, as a Boolean.
     */
    suspend fun <T : Request?> login(request: T): Boolean
    suspend fun <T : Request?> logout(request: T): Boolean
    /** Success with a null token when signed out. */
    suspend fun <T : Request?> refreshToken(request: T): Result<String?>
    /**
     * Unlike refreshToken, this returns UserInfo directly, not wrapped in a Result.
     */
    suspend fun <T : Request?> getInfo(request: T): UserInfo
    fun isLoggedIn(): Boolean
}
