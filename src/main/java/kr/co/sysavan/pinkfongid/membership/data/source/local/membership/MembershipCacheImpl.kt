/*
 * Caches membership state in a Storage under versioned keys: the owned item list as Gson JSON, the
 * offline expiry in epoch seconds, the rg token and a token hash. Reading ownedItems first checks
 * the stored expiry and then parses the JSON. It drops the stored list when the expiry is past or
 * missing, or when the JSON cannot be parsed, and it rewrites the list when filtering removes
 * items. clear resets every key and puts the expiry back to the -1 sentinel.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.membership

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.filterActive
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage
import kr.co.sysavan.pinkfongid.membership.util.Common

class MembershipCacheImpl(private val storage: Storage) : MembershipCache {

    companion object {
        const val OWNED_ITEM = "owned_item_v2"
        const val OFFLINE_EXPIRES_DATE = "offline_expires_date_v2"
        const val RG_TOKEN = "rg_token_v2"
        const val TOKEN_HASH = "token_hash_v2"
    }

    private val gson: Gson = Gson()

    override var ownedItems: List<OwnedItem>?
    get() {
        if (isExpiredOwnedItem()) {
            storage.setString(OWNED_ITEM, null)
            return null
        }
        storage.getString(OWNED_ITEM, null)?.let {
            // TypeToken keeps OwnedItem as the element type at runtime, which a plain List class
            // would lose to erasure.
            val type = TypeToken.getParameterized(List::class.java, OwnedItem::class.java).type
            var items : List<OwnedItem>?
            try {
                items = gson.fromJson<List<OwnedItem>>(it, type)
                Common.log("[Local owned item] $items")
            } catch (exception: Exception) {
                exception.printStackTrace()
                // Removing the unparseable JSON makes later reads take the null path at once
                // instead of failing again.
                storage.setString(OWNED_ITEM, null)
                return null
            }

            val filteredItems = items!!.filterActive()
            // Writes back only when filterActive dropped an item. For example, if three items are
            // stored and two are kept, the two are stored, so a list that filtering leaves
            // unchanged causes no write.
            if (items.size != filteredItems.size) {
                storage.setString(OWNED_ITEM, gson.toJson(filteredItems))
            }
            return filteredItems
        }

        Common.log("[Local owned item] is null")
        return null
    }

    set(value) {
        storage.setString(OWNED_ITEM, gson.toJson(value))
    }

    override var rgToken: String?
    get() {
        return storage.getString(RG_TOKEN, null)
    }

    set(value) {
        storage.setString(RG_TOKEN, value)
    }

    override var tokenHash: String?
    get() {
        return storage.getString(TOKEN_HASH, null)
    }

    set(value) {
        storage.setString(TOKEN_HASH, value)
    }

    override fun isRegister(tokenHash: String): Boolean {
        // A missing stored hash counts as not registered; otherwise the given hash must equal the
        // stored one exactly.
        return storage.getString(TOKEN_HASH, null)?.let { localTokenHash ->
            tokenHash == localTokenHash
        } ?: false
    }

    override var offlineExpiresDate: Long
    get() {
        return storage.getLong(OFFLINE_EXPIRES_DATE, -1)
    }

    set(value) {
        storage.setLong(OFFLINE_EXPIRES_DATE, value)
    }

    private fun isExpiredOwnedItem(): Boolean {
        val serverOwnedItemExpires = storage.getLong(OFFLINE_EXPIRES_DATE, -1)
        // -1 means no expiry was ever stored, and the owned items are then treated as expired.
        if (serverOwnedItemExpires == -1L) {
            Common.log("[Is expired owned] null")
            return true
        }

        // The expiry date is compared in epoch seconds
        val timestamp = System.currentTimeMillis()/1000
        // Items count as expired only when the expiry is strictly earlier: a stored 1000 against a
        // current 1000 is still valid, but against 1001 it is expired.
        return (serverOwnedItemExpires < timestamp).let {
            Common.log("[Is expired owned] owned item is expired? $it")
            it
        }
    }

    override fun clear() {
        // Setting the expiry back to -1 also makes the ownedItems getter report expiry and return
        // null.
        ownedItems = null
        offlineExpiresDate = -1
        rgToken = null
        tokenHash = null
    }

}
