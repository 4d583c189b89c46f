/*
 * Holds an account's money figures: balance, equity, margin, free margin and their currency.
 */
package com.renvidor.myapplication.api

import androidx.annotation.Keep

@Keep
data class AccountResponse(
    val balance: Double,
    val equity: Double,
    val margin: Double,
    val freeMargin: Double,
    val currency: String
)
