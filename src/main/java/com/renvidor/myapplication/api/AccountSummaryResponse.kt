/*
 * Holds account identity fields: login, name, server and integer leverage.
 */
package com.renvidor.myapplication.api

import androidx.annotation.Keep

@Keep
data class AccountSummaryResponse(
    val login: String,
    val name: String,
    val server: String,
    val leverage: Int
)
