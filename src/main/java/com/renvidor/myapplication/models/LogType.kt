/*
 * The categories a LogEntry can carry; LogEntry uses INFO when none is given.
 */
package com.renvidor.myapplication.models

enum class LogType { INFO, SUCCESS, TRADE, ERROR }
