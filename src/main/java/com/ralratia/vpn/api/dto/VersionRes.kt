/*
 * Version response in which every field is nullable, so callers must handle absent values.
 */
package com.ralratia.vpn.api.dto

import java.util.ArrayList

data class VersionRes(
    val update: Boolean?,
    val message: String?,
    val url: String?,
    val notun: ArrayList<String>?,
    val admob: Admob?
)
