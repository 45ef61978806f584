/*
 * Passes user requests to the remote source. logout and refreshToken ignore their argument and
 * send null, while getInfo forwards its request as given.
 */
package kr.co.sysavan.pinkfongid.membership.repository.user

import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.UserInfo
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.Request
import kr.co.sysavan.pinkfongid.membership.data.source.remote.user.UserRemote

internal class UserRepositoryImpl(private val remote: UserRemote) : UserRepository {
    override suspend fun <T : Request?> login(request: T): Boolean {
        // require throws IllegalArgumentException for null or any other Request type. It also
        // smart-casts request to LoginRequest for the remote call.
        require(request is LoginRequest)
        return remote.login(request)
    }

    override suspend fun <T : Request?> logout(request: T): Boolean = remote.logout(null)

    override suspend fun <T : Request?> refreshToken(request: T): Result<String?> = remote.refreshToken(null)

    override fun isLoggedIn(): Boolean = remote.isLoggedIn()

    override suspend fun <T : Request?> getInfo(request: T): UserInfo = remote.getInfo(request)
}
