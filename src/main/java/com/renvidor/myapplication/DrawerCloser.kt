/*
 * Suspends until the given Compose drawer has finished closing.
 */
package com.renvidor.myapplication

import androidx.compose.material3.DrawerState

suspend fun MainActivity.closeDrawer(drawerState: DrawerState) { drawerState.close() }
