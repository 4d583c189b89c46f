/*
 * Carries a Base64 image with its symbol and timeframe; the prompt defaults to empty, and session
 * and mode default to null.
 */
package com.renvidor.myapplication.api

import androidx.annotation.Keep

@Keep
data class AnalyzeRequest(
    val imageBase64: String,
    val symbol: String,
    val timeframe: String,
    val userPrompt: String = "",
    val session: String? = null,
    val mode: String? = null
)
