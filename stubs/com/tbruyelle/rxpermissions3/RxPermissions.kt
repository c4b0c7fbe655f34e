// Stand-in for RxPermissions 3 (not served here): asks the activity for runtime permissions.
package com.tbruyelle.rxpermissions3

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import io.reactivex.rxjava3.core.Observable

class RxPermissions(private val activity: FragmentActivity) {
    /**
     * Emits true when every permission is granted; otherwise asks for them and emits whether the
     * user granted them all.
     */
    fun request(vararg permissions: String): Observable<Boolean> = Observable.create { emitter ->
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            // Also reached with no permissions, emitting true; the library throws
            // IllegalArgumentException for an empty request.
            emitter.onNext(true)
            emitter.onComplete()
            return@create
        }
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            "rxpermissions", ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher?.unregister()
            emitter.onNext(result.values.all { it })
            emitter.onComplete()
        }
        launcher.launch(arrayOf(*permissions))
    }
}
