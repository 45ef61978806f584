package kr.co.sysavan.pinkfongid.membership.ui

import android.os.SystemClock

/**
 * Counts taps on the hidden area: attemptAccess() answers true on the [TAP_COUNT]th tap when each
 * tap came within [TAP_INTERVAL_MILLS] of the one before, then starts over. A slower tap counts as
 * the first of a new series.
 */
class FragmentAccessor {
    private var count = 0
    private var lastTapAt = 0L

    fun attemptAccess(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // count > 0 stops the first tap being compared against the initial lastTapAt of 0. E.g.
        // taps at 0, 0.8, 1.5, 2.4 and 3.0 s open on the fifth.
        count = if (count > 0 && now - lastTapAt <= TAP_INTERVAL_MILLS) count + 1 else 1
        lastTapAt = now
        if (count < TAP_COUNT) return false
        // Reset so that the next tap starts a new series.
        count = 0
        return true
    }

    companion object {
        private const val TAP_COUNT = 5
        private const val TAP_INTERVAL_MILLS = 1000L
    }
}
