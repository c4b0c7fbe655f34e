/*
 * Version request body; type defaults to "version" and data must be supplied.
 */
package com.ralratia.vpn.api.dto

data class VersionReq (
    val type: String = "version",
    var data: Data,
)
