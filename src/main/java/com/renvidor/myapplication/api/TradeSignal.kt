package com.renvidor.myapplication.api

import com.google.gson.annotations.SerializedName

/**
 * Signal model parsed from JSON.
 * Uses GSON's @SerializedName to map the snake_case fields.
 */
data class TradeSignal(
    val id: Int,
    val symbol: String?,
    val type: String?,
    val direction: String?,
    val entry: Double?,
    val sl: Double?,
    val tp: Double?,
    val lot: Double?,
    @SerializedName("lot_size") val lotSize: Double?,
    val platform: String?,
    val time: String?,
    @SerializedName("created_at") val createdAt: String?
) {
    // Convenience accessors
    val effectiveLot: Double get() = lot ?: lotSize ?: 0.01
    /**
     * Falls back to createdAt, then to an empty string, so this never returns null.
     */
    val effectiveTime: String get() = time ?: createdAt ?: ""
}
