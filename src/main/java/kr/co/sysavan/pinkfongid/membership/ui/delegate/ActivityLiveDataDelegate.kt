/*
 * Forwards every MembershipActivityLiveDataHelper member to the wrapped helper through Kotlin
 * class delegation.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

internal class ActivityLiveDataDelegate(
    private val helper: MembershipActivityLiveDataHelper
): MembershipActivityLiveDataHelper by helper
