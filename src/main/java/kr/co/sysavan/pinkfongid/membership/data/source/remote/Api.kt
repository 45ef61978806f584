/*
 * Builds the two Retrofit services behind lateinit properties, so init must run before either is
 * read, or the access throws. Each service gets its own OkHttpClient from
 * createBaseRetrofitBuilder, with Gson converting bodies. A JVM system property, when set,
 * replaces the configured base URL of its service.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote

import java.util.concurrent.TimeUnit

import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.data.source.remote.membership.MembershipApiService
import kr.co.sysavan.pinkfongid.membership.data.source.remote.product.ProductApiService

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object Api {
    lateinit var MEMBERSHIP: MembershipApiService

    lateinit var PRODUCT: ProductApiService

    fun init(config: Config) {
        MEMBERSHIP = createBaseRetrofitBuilder(config)
            .baseUrl(System.getProperty("membership.server.url") ?: config.membershipServer.url)
            .build()
            .create(MembershipApiService::class.java)
        PRODUCT = createBaseRetrofitBuilder(config)
            .baseUrl(System.getProperty("product.server.url") ?: config.productServer.url)
            .build()
            .create(ProductApiService::class.java)
    }

    /**
     * Both clients, the membership one included, take their logging level and timeouts from the
     * product server settings. The timeout is in milliseconds, so 15000 gives 15 seconds for
     * connecting and again for each read.
     */
    private fun createBaseRetrofitBuilder(config: Config): Retrofit.Builder {
        val retrofitBuilder = Retrofit.Builder()
        val clientBuilder = OkHttpClient.Builder()
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // Against the test servers BODY level logs full request and response bodies for both
            // services; against the live servers nothing is logged.
            level = if (config.productServer.isTest) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        }
        val client = clientBuilder
            .addInterceptor(loggingInterceptor)
            .connectTimeout(config.productServer.timeout, TimeUnit.MILLISECONDS)
            .readTimeout(config.productServer.timeout, TimeUnit.MILLISECONDS)
            .build()
        // The base URL is left unset, since each service sets its own before build.
        return retrofitBuilder
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
    }
}
