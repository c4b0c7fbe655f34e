/*
 * Connects the native libv2ray core to the app's VPN service and to Android views. The setup,
 * protect and shutdown callbacks find the active service through VpnHolder and pass the work to
 * V2RayVpnService; setup and shutdown return 0 on success and -1 otherwise. Byte encoding and
 * decoding go to NativeApi, and the asset listing reads the application context. The view helpers
 * reach hidden View members by reflection and cache each lookup in companion fields shared by
 * every instance, so only the first call does the lookup.
 */
package app.vpn

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.view.View

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter

import app.service.VpnHolder

import com.ralratia.vpn.AngApplication
import com.ralratia.vpn.NativeApi
import com.ralratia.vpn.service.V2RayVpnService

import java.io.IOException

import libv2ray.InitFilesInterface
import libv2ray.V2RayVPNServiceSupportsSet


// Implements the libv2ray service callbacks together with several shared helper interfaces.
open class V2RayBridge : InitFilesInterface, V2RayVPNServiceSupportsSet, MenuPresenter.Callback {

    @Throws(PackageManager.NameNotFoundException::class)
    open fun getSignatures(pm: PackageManager, packageName: String): Array<Signature>? {
        // GET_SIGNATURES asks the package manager to fill the signatures array. An unknown package
        // raises NameNotFoundException, which goes straight to the caller.
        val pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        return pkgInfo.signatures
    }

    open override fun onOpenSubMenu(subMenu: MenuBuilder): Boolean {
        // Returning false tells the menu framework that this callback did not handle the opening
        // submenu.
        return false
    }

    // Decoding is done natively
    open override fun decodeBytes(data: ByteArray?): ByteArray {
        // A null input returns an empty array and never reaches native code. A new NativeApi is
        // created on every call.
        return if (data != null) NativeApi().byteDecode(data) else ByteArray(0)
    }

    // Encoding is done natively
    open override fun encodeBytes(data: ByteArray?, lastChunk: Boolean): ByteArray {
        // lastChunk is passed through unchanged. As in decodeBytes, null input gives an empty
        // array.
        return if (data != null) NativeApi().byteEncode(data, lastChunk) else ByteArray(0)
    }

    open fun setViewFrame(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        // The ready flag is set even when the lookup fails, so a missing method is looked up only
        // once and every later call does nothing.
        if (!sSetFrameReady) {
            try {
                // Looks up the hidden View#setFrame once; later calls reuse the cached method
                val method = View::class.java.getDeclaredMethod("setFrame", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                sSetFrameMethod = method
                method.isAccessible = true
            } catch (e: NoSuchMethodException) {
            }
            sSetFrameReady = true
        }
        val method = sSetFrameMethod
        if (method != null) {
            try {
                // Reflection unboxes the Int arguments to match the four int parameters. An
                // IllegalAccessException is ignored. An exception thrown inside setFrame arrives
                // wrapped in InvocationTargetException, and its cause is rethrown inside a
                // RuntimeException.
                method.invoke(view, left, top, right, bottom)
            } catch (e: IllegalAccessException) {
            } catch (e: java.lang.reflect.InvocationTargetException) {
                throw RuntimeException(e.cause)
            }
        }
    }

    open fun setViewVisibility(view: View, flag: Int) {
        // This uses the same cache-once pattern as setViewFrame: a missing field is recorded as
        // null and never looked up again.
        if (!sViewFlagsReady) {
            try {
                val flagsField = View::class.java.getDeclaredField("mViewFlags")
                sViewFlagsField = flagsField
                flagsField.isAccessible = true
            } catch (e: NoSuchFieldException) {
            }
            sViewFlagsReady = true
        }
        val field = sViewFlagsField
        if (field != null) {
            try {
                val current = field.getInt(view)
                // -13 equals ~12, so the mask clears the two bits worth 4 and 8, keeps the other
                // bits, and then ORs in flag. For example, current 0x1C with flag 8 gives 0x10 | 8
                // = 0x18.
                field.setInt(view, (current and -13) or flag)
            } catch (e: IllegalAccessException) {
            }
        }
    }

    open override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
    }

    open override fun listAssets(folder: String): String {
        return try {
            // The application context must already be set, or !! throws. Entry names are joined by
            // newlines, so ["a","b"] gives "a\nb". A null listing and an IOException both give
            // "0".
            val assets = AngApplication.appContext!!.assets.list(folder)
            assets?.joinToString("\n") ?: "0"
        } catch (e: IOException) {
            "0"
        }
    }

    /**
     * Status messages are ignored, and the call always reports 0.
     */
    open override fun onEmitStatus(code: Long, message: String): Long {
        return 0L
    }

    /**
     * No preparation is done; 0 is always returned.
     */
    open override fun prepare(): Long {
        return 0L
    }

    open override fun shutdown(): Long {
        return try {
            // This returns -1 when there is no held service or it is not a V2RayVpnService.
            // Otherwise it calls stopVpn(true) and returns 0, and any exception also maps to -1.
            val service = VpnHolder.currentService as? V2RayVpnService ?: return -1L
            service.stopVpn(true)
            0L
        } catch (e: Exception) {
            e.toString()
            -1L
        }
    }

    open override fun protect(fd: Long): Boolean {
        // With no active service, the descriptor is reported as protected (true). Otherwise the
        // Long fd is narrowed to Int for the service's protect.
        val service = VpnHolder.currentService ?: return true
        return (service as V2RayVpnService).protect(fd.toInt())
    }

    open override fun setup(vpnInterfaceAddressConfigMsg: String): Long {
        // setupVpn takes no arguments, so the address config message is not forwarded. A missing
        // service or an exception gives -1.
        val service = VpnHolder.currentService ?: return -1L
        return try {
            (service as V2RayVpnService).setupVpn()
            0L
        } catch (e: Exception) {
            e.toString()
            -1L
        }
    }

    /**
     * These reflection caches are shared across all instances. Each Ready flag records that a
     * lookup was attempted, and the matching member stays null when the lookup found nothing.
     */
    companion object {
        @JvmField
        var sSetFrameMethod: java.lang.reflect.Method? = null
        @JvmField
        var sSetFrameReady = false
        @JvmField
        var sViewFlagsField: java.lang.reflect.Field? = null
        @JvmField
        var sViewFlagsReady = false
    }
}
