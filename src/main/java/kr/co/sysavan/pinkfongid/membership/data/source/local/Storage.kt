/*
 * Typed setter and getter pairs for booleans, nullable strings and longs, each keyed by a string
 * tag. Each getter also takes a defValue of the same type.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local

/** Key-value store behind the caches. */
interface Storage {
    fun setBoolean(tag: String, value: Boolean)
    fun getBoolean(tag: String, defValue: Boolean): Boolean
    fun setString(tag: String, value: String?)
    fun getString(tag: String, defValue: String?): String?
    fun setLong(tag: String, value: Long)
    fun getLong(tag: String, defValue: Long): Long
}
