package com.renvidor.myapplication.api

import okhttp3.ResponseBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

// --- INTERFACE FOR MT API ---
interface MtApiService {

    // 1. LOGIN / CONNECT
    @GET("ConnectEx")
    suspend fun connect(
        @Query("user") user: String,
        @Query("password") pass: String,
        @Query("server") server: String
    ): ResponseBody

    // 2. ACCOUNT SUMMARY
    @GET("AccountSummary")
    suspend fun getAccountSummary(
        @Query("id") id: String
    ): AccountSummaryResponse

    // 3. GET OPEN ORDERS (raw body)
    @GET("OpenedOrders")
    suspend fun getOpenedOrders(
        @Query("id") id: String
    ): ResponseBody

    // 4. EXECUTE TRADE (OrderSend)
    @GET("OrderSend")
    suspend fun orderSend(
        @Query("id") id: String,
        @Query("symbol") symbol: String,
        @Query("operation") operation: String,
        @Query("volume") volume: Double,
        @Query("stoploss") sl: Double,
        @Query("takeprofit") tp: Double,
        @Query("comment") comment: String
    ): ResponseBody

    companion object {
        /**
         * Retrofit requires the base URL to end with a slash, or build() throws; endpoint paths
         * are resolved relative to it. The JVM system property mtapi.url overrides it.
         */
        private val BASE_URL_MT5 get() = System.getProperty("mtapi.url", "https://mt5.mtapi.io/")

        /**
         * Builds a new Retrofit client on each call, so callers should keep the returned instance.
         * Only the Gson converter is registered: AccountSummaryResponse is parsed from JSON, while
         * ResponseBody results come back raw for the caller to read and close.
         */
        fun create(): MtApiService {
            return Retrofit.Builder()
                .baseUrl(BASE_URL_MT5)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(MtApiService::class.java)
        }
    }
}
