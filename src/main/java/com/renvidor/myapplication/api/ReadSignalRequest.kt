/*
 * Request body pairing a key string with a list of integer ids.
 */
package com.renvidor.myapplication.api

data class ReadSignalRequest(
    val key: String,
    val ids: List<Int>
)
