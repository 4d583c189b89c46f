/*
 * Declares the portal's HTTP endpoints as suspend Retrofit calls and builds a client for them.
 * Each call maps query parameters or a JSON body to a request, and Gson decodes the JSON reply
 * into the response classes.
 */
package com.renvidor.myapplication.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

// --- INTERFACE FOR THE PORTAL API ---
interface ApiService {

    // 1. SUBSCRIPTION STATUS
    @GET("check_status.php")
    suspend fun checkUserStatus(@Query("email") email: String): StatusResponse

    /**
     * Four subscription checks share one response type. This one posts a body, and the next three
     * send mentor_id and email as query parameters to different paths.
     */
    @POST("check_subscription.php")
    suspend fun checkSubscriptionPost(@Body request: SubscriptionRequest): SubscriptionResponse

    @GET("api/public/check-subscription")
    suspend fun checkSubscription(
        @Query("mentor_id") mentorId: String,
        @Query("email") email: String
    ): SubscriptionResponse

    @GET("admin/api/check_subscription.php")
    suspend fun checkSubscriptionPhp(
        @Query("mentor_id") mentorId: String,
        @Query("email") email: String
    ): SubscriptionResponse

    @GET("admin/api/subscription_status.php")
    suspend fun subscriptionStatusPhp(
        @Query("mentor_id") mentorId: String,
        @Query("email") email: String
    ): SubscriptionResponse

    // 2. LICENSE
    @POST("validate_license.php")
    suspend fun validateLicense(@Body request: LicenseRequest): LicenseResponse

    // 3. SIGNALS
    @GET("get_signals.php")
    suspend fun getSignals(
        @Query("key") key: String,
        @Query("limit") limit: Int
    ): SignalsResponse

    /**
     * Replies with the same StatusResponse shape as checkUserStatus.
     */
    @POST("mark_signals_read.php")
    suspend fun markSignalsRead(@Body request: ReadSignalRequest): StatusResponse

    // 4. CHART ANALYZER
    @POST("api/public/analyze-chart")
    suspend fun analyzeChart(@Body request: AnalyzeRequest): AnalyzeResponse

    // 5. FOREX NEWS
    @GET("forex_news.php")
    suspend fun getForexNews(): NewsResponse

    companion object {
        /**
         * The portal address is a setting: the JVM system property api.base.url, read on each
         * create(), with a local default.
         */
        private val BASE_URL get() = System.getProperty("api.base.url", "http://localhost:8080/")

        /**
         * Builds a fresh client on every call. Retrofit requires the base URL to end in a slash,
         * and relative paths such as admin/api/check_subscription.php resolve under it.
         */
        fun create(): ApiService {
            return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}
