/*
 * Syncs the license first, then the MT account, one after the other.
 */
package com.renvidor.myapplication

suspend fun MainActivity.syncRepositoryAccounts() {
    repository.syncLicense()
    repository.syncMTAccount()
}
