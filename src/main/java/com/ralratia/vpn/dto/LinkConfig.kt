/*
 * Holds a name, country and link string as an immutable value with generated equality and copy.
 */
package com.ralratia.vpn.dto

data class LinkConfig(
    val name: String,
    val country: String,
    val link: String
)
