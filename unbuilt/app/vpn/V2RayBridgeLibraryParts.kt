/*
 * Gathers in one open class the implementations of several interfaces. It builds a
 * FrameworkOpenHelper from a HelperConfig, rethrows failures, checks the types of text and font
 * results, and reads or sets a view's alpha and matrix through P_2 and S_2 calls. The view methods
 * rely on three shared companion flags, and each flag is turned off for good the first time its
 * call throws NoSuchMethodError.
 */
package app.vpn

import android.graphics.Matrix
import android.view.View
import androidx.customview.widget.c_2
import androidx.customview.widget.d_2
import androidx.transition.P_2
import androidx.transition.S_2
import callback.Action
import failure.FailureException
import failure.FailureHandler
import fonts.FontResult
import sqlite.HelperConfig
import sqlite.HelperFactory
import sqlite.OpenHelper
import sqlitecallback.HelperCallback
import sqliteimpl.FrameworkOpenHelper
import text.SpannableText

// The members V2RayBridge held only for library classes merged into it (Action, HelperFactory,
// FailureHandler, c_2, d_2 and the androidx.transition helpers). They name obfuscated classes that
// no served package has, so they stand here, outside the build.
open class V2RayBridgeLibraryParts : Action, HelperFactory, FailureHandler, c_2, d_2 {

    /**
     * Each HelperConfig field is cast to the type FrameworkOpenHelper takes, so a config whose
     * context, name or callback is null or of another type throws here.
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

    /**
     * The cast throws unless arg is a non-null Throwable.
     */
    open override fun call(arg: Any?) {
        val error = arg
        as Throwable
        ErrorReporter.instance.get()
    }

    /**
     * The Nothing return type tells callers that code after this call never runs.
     */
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
        // After P_2.a throws NoSuchMethodError once, the shared flag stays false, so this method
        // and setViewAlpha go straight to the View's own alpha in every instance from then on.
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
        // Unlike the alpha methods, a NoSuchMethodError here has no fallback, so this call and
        // every later one leave the view's matrix unchanged.
        if (sMatrixBSupported) {
            try {
                S_2.b(view, matrix)
                return
            } catch (e: NoSuchMethodError) {
                sMatrixBSupported = false
            }
        }
    }

    open fun setViewTransform(view: View, matrix: Matrix) {
        if (sMatrixCSupported) {
            try {
                S_2.c(view, matrix)
                return
            } catch (e: NoSuchMethodError) {
                sMatrixCSupported = false
            }
        }
    }

    /**
     * All instances share these flags; each starts true, and the code only ever sets it to false.
     */
    companion object {
        @JvmField
        var sAlphaSupported = true
        @JvmField
        var sMatrixBSupported = true
        @JvmField
        var sMatrixCSupported = true
    }
}
