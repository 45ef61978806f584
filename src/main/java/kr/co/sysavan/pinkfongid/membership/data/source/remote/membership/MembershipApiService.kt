package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Owned items are read by the user's headers (Authorization) or, signed out, by the rg token that
 * registering receipts issued.
 */
interface MembershipApiService {

    /**
     * Signed-in read: the header map identifies the owner.
     */
    @Headers(value = ["Content-Type: application/json"])
    @GET("/api/v2/owned-items")
    suspend fun getOwnedIAPItems(
        @HeaderMap headers: Map<String, String>,
        @Query("market") market: String,
        @Query("app_identifier") id: String
    ): OwnedItemResponse

    /**
     * Signed-out read: there is no header map, and the rg token from an earlier receipt
     * registration stands in for the user.
     */
    @Headers(value = ["Content-Type: application/json"])
    @GET("/api/v2/owned-items")
    suspend fun getOwnedIAPItemsWithRgToken(
        @Query("market") market: String,
        @Query("app_identifier") id: String,
        @Query("rg_token") rgToken: String
    ): OwnedItemResponse

    /**
     * rg_token and owner_id may each be null. Retrofit leaves a null query parameter out of the
     * URL.
     */
    @Headers(value = ["Content-Type: application/json"])
    @DELETE("/api/v2/owned-items")
    suspend fun deleteOwnedItems(
        @Query("market") market: String,
        @Query("rg_token") rgToken: String?,
        @Query("owner_id") ownerId: Long?
    ): DeleteOwnedItemsResponse

    /**
     * Takes the same market and app_identifier query as the owned-item reads.
     */
    @Headers(value = ["Content-Type: application/json"])
    @POST("/api/v2/receipts")
    suspend fun registerIAPReceipts(
        @HeaderMap headers: Map<String, String>,
        @Query("market") market: String,
        @Query("app_identifier") id: String,
        // Any, so that Gson writes the receipt class the caller passes (IAPReceipts.Google or
        // IAPReceipts.Amazon) rather than the fieldless sealed base.
        @Body receipts: Any
    ): RegisterResponse
}
