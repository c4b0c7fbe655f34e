/*
 * Loads the native-api library once and exposes its byte encode and decode functions.
 */
package com.ralratia.vpn

class NativeApi {
    companion object {
        init {
            System.loadLibrary("native-api")
        }
    }

    external fun byteEncode(arg: ByteArray, compact: Boolean): ByteArray
    external fun byteDecode(arg: ByteArray): ByteArray
}
