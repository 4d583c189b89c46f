/*
 * Symbol setting with lot size held as text, defaulting to 0.01 and one trade.
 */
package com.renvidor.myapplication.models

data class ConfiguredSymbol(
    val name: String,
    val lotSize: String = "0.01",
    val maxTrades: Int = 1
)
