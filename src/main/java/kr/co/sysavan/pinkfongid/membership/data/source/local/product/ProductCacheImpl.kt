/*
 * Caches one Gson-serialized product page per server kind in Storage, plus a pre-live flag under a
 * single key shared by every server. Pinkfongtv uses one page key and any other server uses the
 * other. getPage parses the stored text into the page class matching the server, and wipes text
 * that fails to parse. clear passes null to setPage, which Gson writes as the text null and reads
 * back as null.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage

internal class ProductCacheImpl(
    private val storage: Storage,
    private val server: Config.Server
) :
    ProductCache {
    private val gson = Gson()
    override fun getPage(): ProductPage? {
        val key = when (server) {
            is Config.Server.Pinkfongtv -> "ptv_page_v4"
            else -> "interactive_page_v4"
        }
        val pageRaw = storage.getString(key, null)

        return if (pageRaw != null) {
            // A server that is neither variant throws here, outside the try below, once its key
            // holds a string.
            val classOfT = when (server) {
                is Config.Server.Pinkfongtv -> ProductPage.Ptv::class.java
                is Config.Server.Interactive -> ProductPage.Interactive::class.java
                else -> throw IllegalArgumentException()
            }
            val type = TypeToken.getParameterized(classOfT).type
            try {
                gson.fromJson<ProductPage?>(pageRaw, type)
            } catch (e: Exception) {
                // Drop a cached page that can no longer be parsed
                e.printStackTrace()
                storage.setString(key, null)
                null
            }
        } else {
            null
        }
    }

    override fun setPage(value: ProductPage?) {
        val key = when (server) {
            is Config.Server.Pinkfongtv -> "ptv_page_v4"
            else -> "interactive_page_v4"
        }

        storage.setString(key, gson.toJson(value))
    }

    override fun isPreLive(): Boolean {
        return storage.getBoolean("pre_live_mode_v3", false)
    }

    override fun setPreLive(value: Boolean) {
        storage.setBoolean("pre_live_mode_v3", value)
    }

    override fun clear() {
        setPage(null)
    }

}
