/*
 * Subscription reply whose fields are all nullable; success may hold any type.
 */
package com.renvidor.myapplication.api

data class SubscriptionResponse(
    val status: String?,
    val active:Boolean?,
    val activated:Boolean?,
    val mentor:String?,
    val success: Any?,
    val message: String?
)
