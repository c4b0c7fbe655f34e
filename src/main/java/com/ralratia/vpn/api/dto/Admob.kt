/*
 * Optional app-open, interstitial, banner and show strings carried in a version response.
 */
package com.ralratia.vpn.api.dto

data class Admob(
    val appopen: String?,
    val interstitial: String?,
    val banner: String?,
    val show: String?
)
