/*
 * Session string and numeric version sent as a VersionReq payload.
 */
package com.ralratia.vpn.api.dto

data class Data(
    val session: String,
    val version: Int
)
