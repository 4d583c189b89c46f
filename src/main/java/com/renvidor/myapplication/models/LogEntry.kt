/*
 * One log message with its timestamp kept as a string, typed INFO unless given otherwise.
 */
package com.renvidor.myapplication.models

data class LogEntry(
    val message: String,
    val timestamp: String,
    val type: LogType = LogType.INFO
)
