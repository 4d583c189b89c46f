/*
 * One news entry, with every field declared as a non-null string.
 */
package com.renvidor.myapplication.api

data class NewsItem(
    val title: String,
    val time: String,
    val currency: String,
    val impact: String,
    val date: String
)
