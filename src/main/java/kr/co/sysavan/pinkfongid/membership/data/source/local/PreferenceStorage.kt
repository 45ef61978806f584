/*
 * Implements Storage over one private SharedPreferences file, so that each typed setter or getter
 * reads or writes a single key named by its tag. Callers supply the default that is returned when
 * the key is absent.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local

import android.content.Context
import android.content.SharedPreferences

class PreferenceStorage(private val context: Context): Storage {

    companion object {
        private const val STORAGE_NAME = "awesome_membership_storage"
    }

    /**
     * MODE_PRIVATE limits this preferences file to the app itself.
     */
    private val pref: SharedPreferences = context.applicationContext.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE)

    override fun setBoolean(tag: String, value: Boolean) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after this returns the new value.
        pref.edit().putBoolean(tag, value).apply()
    }

    override fun getBoolean(tag: String, defValue: Boolean): Boolean {
        return pref.getBoolean(tag, defValue)
    }

    override fun setString(tag: String, value: String?) {
        pref.edit().putString(tag, value).apply()
    }

    override fun getString(tag: String, defValue: String?): String? {
        return pref.getString(tag, defValue)
    }

    override fun setLong(tag: String, value: Long) {
        pref.edit().putLong(tag, value).apply()
    }

    override fun getLong(tag: String, defValue: Long): Long {
        return pref.getLong(tag, defValue)
    }
}
