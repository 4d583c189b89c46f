/*
 * Holds a success flag; every other field is nullable and may be absent, including entry, sl, tp
 * and error.
 */
package com.renvidor.myapplication.api

import androidx.annotation.Keep

@Keep
data class AnalyzeResponse(
    val success: Boolean,
    val symbol: String?,
    val direction: String?,
    val confidence: Int?,
    val entry: Double?,
    val sl: Double?,
    val tp: Double?,
    val analysis: String?,
    val error: String?
)
