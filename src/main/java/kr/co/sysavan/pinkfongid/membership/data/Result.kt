/*
 * Wraps an outcome either as data with an optional State, or as an error State with an optional
 * cause, and maps thrown network exceptions to error States.
 */
package kr.co.sysavan.pinkfongid.membership.data

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.HttpException

sealed class Result<out T> {

    data class Success<out T>(val data: T, val state: State? = null): Result<T>()
    /**
     * Error is a Result<Nothing>, so with the covariant T it fits any Result<T>.
     */
    data class Error(val error: State, val e: Exception? = null): Result<Nothing>()

    companion object {
        fun <T> success(data: T, state: State? = null) = Success(data, state)
        fun error(error: State, e: Exception? = null) = Error(error, e)

        fun asError(e: Exception): Error = when (e) {
            is UnknownHostException -> Result.error(State.NotConnectedToInternet, e)
            is HttpException -> {
                // If httpCodeAsState throws, the result is UnknownError carrying that exception in
                // place of the HttpException.
                try {
                    Result.error(State.httpCodeAsState(e.code()))
                } catch (ex: Exception) {
                    Result.error(State.UnknownError, ex)
                }
            } is SocketTimeoutException -> Result.error(State.HttpRequestTimeout)
            else -> Result.error(State.UnknownError, e)
        }
    }

}
