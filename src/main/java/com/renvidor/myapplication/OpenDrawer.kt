package com.renvidor.myapplication

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer has finished opening.
 */
internal suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
