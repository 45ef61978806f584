/*
 * Builds HTTP header maps for membership requests. fillDefault gathers app and device values into
 * a shared companion map. Each Headers instance copies that map when it is constructed and adds a
 * Bearer Authorization entry if a token is given. fillDefault must therefore run first, or
 * instances carry no default headers.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.pm.PackageInfo
import android.os.Build
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

internal data class Headers(val accessToken: String?= null) {
    companion object {
        const val AUTHORIZATION = "Authorization"
        const val APP_VER = "pfm-app_ver"
        const val PKG_NAME = "pfm-app_pkg_name"
        const val COUNTRY = "pfm-country"
        const val LANG = "pfm-lang"
        const val TIMEZONE = "pfm-timezone"   // Integer
        const val OS = "pfm-os"
        const val OS_VER = "pfm-os_ver"

        private val defaultHeaders = mutableMapOf<String, String>()
        /**
         * Clearing before refilling lets a repeated call replace every entry. The app version is
         * normalised through Float: "1.2" stays "1.2", "2" becomes "2.0", and "1.2.3" fails to
         * parse and is kept as is. SDK 33 is sent as "33.0".
         */
        fun fillDefault(pkgInfo: PackageInfo) {
            defaultHeaders.clear()
            defaultHeaders.putAll(
                mapOf(
                    APP_VER to (pkgInfo.versionName?.toFloatOrNull()?.toString() ?: pkgInfo.versionName.orEmpty()),
                    PKG_NAME to pkgInfo.packageName,
                    LANG to Locale.getDefault().language,
                    COUNTRY to Locale.getDefault().country,
                    TIMEZONE to getTimeZoneOffset().toString(),        //  The Timezone Offset in hour like 9 not like +9
                    OS to "android",
                    OS_VER to Build.VERSION.SDK_INT.toFloat().toString())
            )
        }

        private fun getTimeZoneOffset(): Int {
            val tz = TimeZone.getDefault()
            val cal: Calendar = GregorianCalendar.getInstance(tz)
            val offsetInMillis = tz.getOffset(cal.timeInMillis)
            // Integer division truncates toward zero, so +9:00 gives 9, +5:30 gives 5 and -3:30
            // gives -3. The offset includes daylight saving at the current time.
            return offsetInMillis / 3600000
        }
    }

    val headerMap : MutableMap<String,String> = HashMap(defaultHeaders).apply{
        if (accessToken != null) {
            put(AUTHORIZATION, "Bearer $accessToken")
        }
    }
}
