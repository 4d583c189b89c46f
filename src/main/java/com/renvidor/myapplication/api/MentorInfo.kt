/*
 * Mentor profile read through Gson; every field is nullable, and snake_case JSON keys map to
 * camelCase properties through SerializedName.
 */
package com.renvidor.myapplication.api

import com.google.gson.annotations.SerializedName

data class MentorInfo(
    @SerializedName("display_name") val displayName: String?,
    @SerializedName("full_name") val fullName: String?,
    @SerializedName("profile_pic") val profilePic: String?,
    val logo: String?,
    val avatar: String?,
    val image: String?
)
