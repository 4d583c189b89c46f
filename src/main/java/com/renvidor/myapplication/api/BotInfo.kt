/*
 * Gson-parsed bot branding and symbol list; snake_case JSON keys map to camelCase properties, and
 * every field may be null.
 */
package com.renvidor.myapplication.api

import com.google.gson.annotations.SerializedName

data class BotInfo(
    val name: String?,
    val image: String?,
    val logo: String?,
    @SerializedName("ea_logo")
    val eaLogo: String?,
    @SerializedName("robot_logo")
    val robotLogo: String?,
    @SerializedName("robot_image")
    val robotImage: String?,
    val symbols: List<String>?
)
