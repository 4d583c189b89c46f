/*
 * One scanner result with all fields nullable; confidence is held as an Int rather than a string.
 */
package com.renvidor.myapplication.api

import com.google.gson.annotations.SerializedName

data class ScannerAnalyzeResult(
    val symbol: String?,
    val direction: String?,
    val confidence: Int?,
    val analysis: String?,
    @SerializedName("timeframe") val timeframe: String?
)
