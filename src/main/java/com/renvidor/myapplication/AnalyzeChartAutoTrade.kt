/*
 * Passes a scanner analysis result, lot size, count, symbol and bot name unchanged to the view
 * model's auto-trade routine.
 */
package com.renvidor.myapplication

import com.renvidor.myapplication.api.AnalyzeResponse

internal suspend fun analyzeChartAutoTrade(
    model: MainViewModel,
    response: AnalyzeResponse,
    lot: Double,
    count: Int,
    sym: String,
    botName: String
) {
    model.executeScannerAutoTrade(
        response,
        lot,
        count,
        sym,
        botName
    )
}
