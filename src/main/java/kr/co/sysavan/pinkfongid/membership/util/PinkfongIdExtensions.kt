/*
 * Turns PinkfongID's callback-style calls into suspend functions that resume with the callback
 * result. It also adds a login check built from the SDK's stored state.
 */
package kr.co.sysavan.pinkfongid.membership.util

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.PinkfongIDCallback
import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult

/**
 * suspendCoroutine throws if resumed twice, so the callback must fire exactly once. If it never
 * fires, the caller stays suspended.
 */
suspend fun PinkfongID.performActionWithFreshTokens(): PinkfongIDCallbackResult =
    suspendCoroutine { continuation ->
        performActionWithFreshTokens(object : PinkfongIDCallback {
            override fun execute(result: PinkfongIDCallbackResult) {
                continuation.resume(result)
            }
        })
    }

/**
 * All three must hold: an authorized session with an empty email or a zero user ID counts as
 * logged out.
 */
val PinkfongID.isLoggedIn: Boolean
    get() = isAuthorized && userEmail.isNotEmpty() && userID != 0L

suspend fun PinkfongID.logout(): PinkfongIDCallbackResult = suspendCoroutine<PinkfongIDCallbackResult> { continuation ->
        logout(object : PinkfongIDCallback {
            override fun execute(result: PinkfongIDCallbackResult) {
                continuation.resume(result)
            }
        })
    }.let { result ->
        if (result.success) {
            result
        } else {
            // This second call, with false as the extra argument, runs only after the first logout
            // fails. Its result is returned whether or not it succeeds.
            suspendCoroutine { continuation ->
                logout(object : PinkfongIDCallback {
                    override fun execute(result: PinkfongIDCallbackResult) {
                        continuation.resume(result)
                    }
                }, false)
            }
        }
    }
