/*
 * Wraps a success flag with the list of NewsItem entries.
 */
package com.renvidor.myapplication.api

data class NewsResponse(
    val success: Boolean,
    val news: List<NewsItem>
)
