package com.renvidor.myapplication.api

// --- WRAPPERS FOR LIST RESPONSES ---
data class SignalsResponse(
    val success: Boolean,
    val count: Int,
    val signals: List<TradeSignal>
)
