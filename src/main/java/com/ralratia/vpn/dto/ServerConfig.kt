package com.ralratia.vpn.dto

/**
 * One server of the API's list; link is the engine's id for its outbound, auto marks the entry
 * that picks the fastest server.
 */
data class ServerConfig(
    val name: String,
    val country: String,
    val link: Long,
    val auto: Boolean
)

/**
 * Pairs a config with the guid it is stored under.
 */
data class ServersCache(val guid: String, val config: ServerConfig)

/**
 * The API's reply when it refuses a request.
 */
data class LinkConfigStatus(val status: Boolean, val message: String?)

/**
 * The last measured delay of a server: 0 is untested, -1 failed.
 */
data class ServerAffiliationInfo(var testDelayMillis: Long = 0L) {
    /**
     * 0 shows no text; 120 shows "120ms" and -1 shows "-1ms".
     */
    val testDelayString: String
        get() = if (testDelayMillis == 0L) "" else "${testDelayMillis}ms"
}

/**
 * A server's engine link id; isValid is false when the server could not be read.
 */
data class LinkInfo(val link: Long, val isValid: Boolean)
