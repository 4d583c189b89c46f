/*
 * Describes an EA with license, mentor and symbol data; only id, name and image lack defaults, so
 * the rest fall back to empty strings, empty lists or false.
 */
package com.renvidor.myapplication.models

data class EA(
    val id: String,
    val name: String,
    val image: String,
    val licenseKey: String = "",
    val mentorName: String = "",
    val mentorLogo: String = "",
    val symbols: List<String> = emptyList(),
    val allowedSymbols: List<ConfiguredSymbol> = emptyList(),
    val expired: Boolean = false
)
