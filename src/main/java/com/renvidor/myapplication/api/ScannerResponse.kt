/*
 * Success flag plus a results list that is nullable, so callers must handle null.
 */
package com.renvidor.myapplication.api

data class ScannerResponse(
    val success: Boolean,
    val results: List<ScannerAnalyzeResult>?
)
