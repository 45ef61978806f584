/*
 * Adapts the PinkfongID object to the UserRemote contract, turning its calls into the Boolean,
 * Result and UserInfo values that contract returns. Every method works through the one PinkfongID
 * given at construction. Only login inspects its request. refreshToken checks login state through
 * isLoggedIn below before asking for fresh tokens.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.user

import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.data.PidUserInfo
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.logout
import kr.co.sysavan.pinkfongid.membership.util.performActionWithFreshTokens

class UserRemoteImpl(private val pinkfongID: PinkfongID) : UserRemote {

    override suspend fun <T : Request?> login(request: T): Boolean {
        // Throws IllegalArgumentException for any other request type, null included; the check
        // also smart-casts request so activity and requestCode can be read.
        require(request is LoginRequest)

        pinkfongID.login(request.activity, request.requestCode)

        // Returns true whenever the call above does not throw, so it does not report whether the
        // user actually completed login.
        return true
    }

    override suspend fun <T : Request?> logout(request: T): Boolean {
        val result = pinkfongID.logout()

        return result.success
    }

    override suspend fun <T : Request?> refreshToken(request: T): Result<String?> {
        if (isLoggedIn().not()) {
            // A logged-out user gets a success with a null token rather than an error, so callers
            // can tell "no session" apart from a failed refresh.
            return Result.success(null)
        }

        val result = pinkfongID.performActionWithFreshTokens()

        // On success the fresh access token is passed on; on failure the SDK result is reduced to
        // the single PidAccessTokenFreshFail state.
        return if (result.success)
            Result.success(result.accessToken)
        else
            Result.error(State.PidAccessTokenFreshFail)
    }

    override suspend fun <T : Request?> getInfo(request: T): UserInfo {
        val userID = pinkfongID.userID
        val userEmail = pinkfongID.userEmail

        // Built from the id and email as read at this call.
        return PidUserInfo(userID, userEmail)
    }

    override fun isLoggedIn(): Boolean {
        return pinkfongID.isLoggedIn
    }
}
