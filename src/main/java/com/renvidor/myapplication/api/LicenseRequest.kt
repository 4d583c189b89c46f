/*
 * License key plus optional device id, sent under JSON key device_id.
 */
package com.renvidor.myapplication.api

import com.google.gson.annotations.SerializedName

data class LicenseRequest(
    val key: String,
    @SerializedName("device_id")
    val device_id: String? = null
)
