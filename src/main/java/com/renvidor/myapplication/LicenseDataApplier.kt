/*
 * Passes a loaded license response, if there is one, to the view model.
 */
package com.renvidor.myapplication

import androidx.compose.runtime.State

import com.renvidor.myapplication.api.LicenseResponse

fun MainActivity.applyLicenseData(licenseData: State<LicenseResponse?>) {
    licenseData.value?.let { resp ->
        mainViewModel.updateLicenseData(resp, repository.savedLicenseKey ?: "")
    }
}
