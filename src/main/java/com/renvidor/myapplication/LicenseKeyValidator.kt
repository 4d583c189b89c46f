/*
 * Checks a license key with the repository. On success it closes the license dialog and stores the
 * data; on failure it shows a toast.
 */
package com.renvidor.myapplication

import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun MainActivity.validateLicenseKey(key: String, showLicenseDialog: MutableState<Boolean>) {
    if (repository.validateLicense(key)) {
        showLicenseDialog.value = false
        mainViewModel.isLicenseModalOpen = false
        mainViewModel.updateLicenseData(repository.licenseData.value!!, key)
    } else {
        // Uses a fixed message when the repository has recorded no error.
        val err = repository.lastError.value ?: "Invalid License Key"
        Toast.makeText(this, err, Toast.LENGTH_LONG).show()
    }
}
