/*
 * Declares the Retrofit endpoints for the product page. Both methods call the same GET
 * /api/v2/products with identical headers and query parameters. They differ only in the response
 * type the converter builds, Interactive or Ptv.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

interface ProductApiService {

    /**
     * A null accessToken leaves out the Authorization header, and a null rgToken leaves out the
     * rg_token query parameter, as Retrofit does for null values.
     */
    @Headers(value = ["Content-Type: application/json"])
    @GET("/api/v2/products")
    suspend fun getProductsForInteractive(
        @Header("Authorization") accessToken: String?,
        @Query("rg_token") rgToken: String?,
        @Query("status") status: String,
        @Query("app_identifier") id: String,
        @Query("market") market: String,
        @Query("lang") lang: String
    ): ProductPageResponse.Interactive

    @Headers(value = ["Content-Type: application/json"])
    @GET("/api/v2/products")
    suspend fun getProductsForPtv(
        @Header("Authorization") accessToken: String?,
        @Query("rg_token") rgToken: String?,
        @Query("status") status: String,
        @Query("app_identifier") id: String,
        @Query("market") market: String,
        @Query("lang") lang: String
    ): ProductPageResponse.Ptv
}
