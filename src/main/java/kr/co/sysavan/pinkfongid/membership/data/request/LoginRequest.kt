/*
 * Pairs the Activity and request code a login flow needs.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

import android.app.Activity

data class LoginRequest(
    val activity: Activity,
    val requestCode: Int
) : Request
