package kr.co.sysavan.pinkfongid.membership.repository.user

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.Request

/**
 * Sign-in state and tokens for the use cases. Requests may be null where the call needs none.
 */
interface UserRepository {
    /**
     * T may be null, so callers with nothing to send pass null.
     */
    suspend fun <T : Request?> login(request: T): Boolean
    suspend fun <T : Request?> logout(request: T): Boolean
    /** Success with a null token when signed out. */
    suspend fun <T : Request?> refreshToken(request: T): Result<String?>
    fun isLoggedIn(): Boolean
    /**
     * Returns UserInfo directly. Only refreshToken wraps its answer in a Result.
     */
    suspend fun <T : Request?> getInfo(request: T): UserInfo
}
