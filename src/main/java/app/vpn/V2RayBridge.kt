package app.vpn

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Matrix
import android.view.View

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.customview.widget.c_2
import androidx.customview.widget.d_2
import androidx.transition.P_2
import androidx.transition.S_2

import app.service.VpnHolder

import callback.Action

import com.ralratia.vpn.AngApplication
import com.ralratia.vpn.NativeApi
import com.ralratia.vpn.service.V2RayVpnService

import failure.FailureException
import failure.FailureHandler

import fonts.FontResult

import java.io.IOException

import libv2ray.InitFilesInterface
import libv2ray.V2RayVPNServiceSupportsSet

import sqlite.HelperConfig
import sqlite.HelperFactory
import sqlite.OpenHelper
import sqlitecallback.HelperCallback
import sqliteimpl.FrameworkOpenHelper

import text.SpannableText

// Implements the libv2ray service callbacks together with several shared helper interfaces.
open class V2RayBridge : Action, HelperFactory, FailureHandler, InitFilesInterface, V2RayVPNServiceSupportsSet, MenuPresenter.Callback, c_2, d_2 {

    /**
     * The casts throw if a config field is null or of another type, so a bad config fails here
     * rather than inside FrameworkOpenHelper.
     */
    open override fun createSession(args: HelperConfig): OpenHelper {
        val context = args.context
        as Context
        val fallback = args.name
        as String
        val token = args.callback
        as HelperCallback
        val guard = args.useNoBackupDirectory
        return FrameworkOpenHelper(context, fallback, token, guard)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    open fun getSignatures(pm: PackageManager, packageName: String): Array<Signature>? {
        // Throws NameNotFoundException when the package is not installed; the returned signature
        // array may be null.
        val pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        return pkgInfo.signatures
    }

    open override fun onOpenSubMenu(subMenu: MenuBuilder): Boolean {
        return false
    }

    open override fun call(arg: Any?) {
        val error = arg
        as Throwable
        ErrorReporter.instance.get()
    }

    // Decoding is done natively
    open override fun decodeBytes(data: ByteArray?): ByteArray {
        // A null input returns an empty array and never reaches the native call.
        return if (data != null) NativeApi().byteDecode(data) else ByteArray(0)
    }

    // Encoding is done natively
    open override fun encodeBytes(data: ByteArray?, lastChunk: Boolean): ByteArray {
        // A null input returns an empty array; lastChunk is passed through unchanged only when
        // data is present.
        return if (data != null) NativeApi().byteEncode(data, lastChunk) else ByteArray(0)
    }

    open override fun rethrowError(throwable: FailureException): Nothing {
        throw throwable
    }

    open fun isSpannableText(obj: CharSequence): Boolean {
        return obj is SpannableText
    }

    open fun getStatusCode(obj: Any): Int {
        return (obj as FontResult).weight
    }

    open fun isFlagSet(obj: Any): Boolean {
        return (obj as FontResult).italic
    }

    open fun getViewAlpha(view: View): Float {
        // The flag lives in the companion object, so one NoSuchMethodError switches every later
        // call in the process to View.getAlpha.
        if (sAlphaSupported) {
            try {
                return P_2.a(view)
            } catch (e: NoSuchMethodError) {
                sAlphaSupported = false
            }
        }
        return view.getAlpha()
    }

    open fun setViewAlpha(view: View, alpha: Float) {
        // Same one-way switch as getViewAlpha; after a NoSuchMethodError only View.setAlpha is
        // used.
        if (sAlphaSupported) {
            try {
                P_2.b(view, alpha)
                return
            } catch (e: NoSuchMethodError) {
                sAlphaSupported = false
            }
        }
        view.setAlpha(alpha)
    }

    open fun setViewMatrix(view: View, matrix: Matrix) {
        // Once the flag is false, the method returns without applying the matrix.
        if (sMatrixBSupported) {
            try {
                S_2.b(view, matrix)
                return
            } catch (e: NoSuchMethodError) {
                sMatrixBSupported = false
            }
        }
    }

    open fun setViewFrame(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        // The lookup runs once; if setFrame is not found, sSetFrameMethod stays null and every
        // later call does nothing.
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
                // IllegalAccessException is ignored, while an exception thrown inside setFrame is
                // rethrown as the cause of a RuntimeException.
                method.invoke(view, left, top, right, bottom)
            } catch (e: IllegalAccessException) {
            } catch (e: java.lang.reflect.InvocationTargetException) {
                throw RuntimeException(e.cause)
            }
        }
    }

    open fun setViewTransform(view: View, matrix: Matrix) {
        // Once the flag is false, the method returns without applying the matrix.
        if (sMatrixCSupported) {
            try {
                S_2.c(view, matrix)
                return
            } catch (e: NoSuchMethodError) {
                sMatrixCSupported = false
            }
        }
    }

    open fun setViewVisibility(view: View, flag: Int) {
        // Looked up once; if the field is missing, later calls leave the view untouched.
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
                // -13 is ~0x0C, so bits 0x0C are cleared before flag is OR-ed in; for current 0x0D
                // and flag 0x04 the result is 0x05. Bits of flag outside 0x0C are OR-ed in as
                // well.
                field.setInt(view, (current and -13) or flag)
            } catch (e: IllegalAccessException) {
            }
        }
    }

    open override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
    }

    open override fun listAssets(folder: String): String {
        return try {
            val assets = AngApplication.appContext!!.assets.list(folder)
            // Names are joined one per line; "0" is returned both for a null listing and on
            // IOException. A null appContext throws instead.
            assets?.joinToString("\n") ?: "0"
        } catch (e: IOException) {
            "0"
        }
    }

    open override fun onEmitStatus(code: Long, message: String): Long {
        return 0L
    }

    open override fun prepare(): Long {
        return 0L
    }

    open override fun shutdown(): Long {
        val v2RayPoint = VpnHolder.v2RayPoint
        return try {
            // Returns -1 when no V2RayVpnService is current or stopVpn throws, and 0 on success.
            val service = VpnHolder.currentService as? V2RayVpnService ?: return -1L
            service.stopVpn(true)
            0L
        } catch (e: Exception) {
            e.toString()
            -1L
        }
    }

    open override fun protect(fd: Long): Boolean {
        val v2RayPoint = VpnHolder.v2RayPoint
        // With no current service the socket is reported as protected without any call. The
        // descriptor is narrowed to Int.
        val service = VpnHolder.currentService ?: return true
        return (service as V2RayVpnService).protect(fd.toInt())
    }

    open override fun setup(vpnInterfaceAddressConfigMsg: String): Long {
        val v2RayPoint = VpnHolder.v2RayPoint
        // Returns -1 when there is no service or setupVpn throws, and 0 otherwise.
        val service = VpnHolder.currentService ?: return -1L
        return try {
            (service as V2RayVpnService).setupVpn()
            System.currentTimeMillis()
            0L
        } catch (e: Exception) {
            e.toString()
            -1L
        }
    }

    companion object {
        @JvmField
        var sAlphaSupported = true
        @JvmField
        var sMatrixBSupported = true
        @JvmField
        var sMatrixCSupported = true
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
