/*
 * Request body with an email and a mentor id, serialized under the mentor_id key.
 */
package com.renvidor.myapplication.api

import com.google.gson.annotations.SerializedName

data class SubscriptionRequest(
    val email: String,
    @SerializedName("mentor_id") val mentorId: String
)
