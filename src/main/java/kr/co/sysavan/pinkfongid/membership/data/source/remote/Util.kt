/*
 * Turns a suspend block's value into a success Result and any thrown Exception into an error.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote

import kr.co.sysavan.pinkfongid.membership.data.Result

suspend fun <T> loadRemote(block: suspend () -> T) =
    try {
        Result.success(block())
    } catch (e: Exception) {
        e.printStackTrace()
        Result.asError(e)
    }
