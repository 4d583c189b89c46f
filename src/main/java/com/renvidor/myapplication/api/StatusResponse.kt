/*
 * Status payload whose success field is Any?, so Gson keeps whatever JSON type arrives, whether
 * boolean, number or string.
 */
package com.renvidor.myapplication.api

import com.google.gson.annotations.SerializedName

data class StatusResponse(
    val success: Any?,
    val status: String?,
    val message: String?,
    @SerializedName("ea_status") val eaStatus: String?,
    val isActivated: Boolean = false
)
