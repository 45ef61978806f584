package kr.co.sysavan.pinkfongid.membership.util

object Common {
    fun startTime(): Long {
        return System.currentTimeMillis()
    }

    /**
     * Elapsed milliseconds since a value from startTime; wall-clock based, so a clock change can
     * skew it.
     */
    fun endTime(startTime: Long): Long {
        return System.currentTimeMillis() - startTime
    }

    fun log(msg: String) {
        // Logging is disabled in this build.
    }
}
