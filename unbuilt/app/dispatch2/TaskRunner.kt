/*
 * Runs one of several deferred jobs as a Runnable, with kind choosing the job and target cast to
 * the type that job needs. The jobs are: recreating an Activity (through reflective ActivityThread
 * hooks below API 28), restarting a VPN child process after it exits, sending delayed process
 * lifecycle events, loading emoji font metadata for a callback, running a held Runnable once, and
 * delegating to library helpers. A target of the wrong type for its kind fails with
 * ClassCastException when run.
 */
package app.dispatch2

import android.app.Activity
import android.os.Build
import android.os.Trace

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.ralratia.vpn.service.V2RayVpnService
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.material.carousel.CarouselLayoutManager
import com.google.android.material.motion.MaterialBackOrchestrator
import com.google.firebase.installations.FirebaseInstallations

import emoji.FontMetadataLoader
import emojirepo.MetadataRepository
import fontload.LoadCallback
import metadata.MetadataParser
import pending.DeferredTask
import pending.RunnableHolder
import typeface.TypefaceHelper

/**
 * target and kind are fixed at construction. Kinds 0 through 8 each select a job, and any other
 * value treats target as a DeferredTask.
 */
class TaskRunner(@JvmField val target: Any, @JvmField val kind: Int) : Runnable {

    // Runs the task selected by kind on the target object
    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as Activity
                // A finishing activity is left alone and nothing is recreated.
                if (!activity.isFinishing) {
                    val sdk = Build.VERSION.SDK_INT
                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        // On API 26/27 the activity is relaunched through ActivityThread; any failure falls back to recreate()
                        val isApi26Or27 = sdk == 26 || sdk == 27
                        val relaunchMethod = ActivityRelauncher.requestRelaunchMethod
                        // On API 26 or 27 the reflective relaunch method must exist, and below API
                        // 28 at least one performStop method must also have been found. For
                        // example, API 27 with requestRelaunchMethod null skips straight to the
                        // plain recreate() below.
                        if ((!isApi26Or27 || relaunchMethod != null) &&
                            (ActivityRelauncher.performStopMethodCompat != null || ActivityRelauncher.performStopMethod != null)
                        ) {
                            try {
                                val token = ActivityRelauncher.tokenField.get(activity)
                                // The activity thread is read only when a token exists, and both
                                // must be non-null to take the reflective path.
                                val activityThread = if (token != null) ActivityRelauncher.mainThreadField.get(activity) else null
                                if (token != null && activityThread != null) {
                                    val application = activity.application
                                    // The tracker is registered and the first RecreateStep is
                                    // queued on the main handler before the relaunch, so both are
                                    // in place for whatever the relaunch triggers.
                                    val callbacks = RelaunchTracker(activity)
                                    application.registerActivityLifecycleCallbacks(callbacks)
                                    val handler = ActivityRelauncher.mainHandler
                                    handler.post(RecreateStep(0, callbacks, token))
                                    try {
                                        if (isApi26Or27) {
                                            relaunchMethod!!.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
                                        } else {
                                            activity.recreate()
                                        }
                                    } finally {
                                        // The finally block posts the second step even when the
                                        // relaunch throws. The throwable then reaches the outer
                                        // catch, and the fallback recreate() runs.
                                        handler.post(RecreateStep(application, 1, callbacks, false))
                                    }
                                    // Returning here skips the fallback recreate(), so the
                                    // activity is recreated only once.
                                    return
                                }
                            } catch (e: Throwable) {
                            }
                        }
                        activity.recreate()
                    }
                }
            }
            1 -> {
                val service = target as V2RayVpnService
                service.packageName
                // This blocks the thread until the child process exits; process must be non-null.
                // The process is started again only if the service still reports running, so a
                // stop that happens meanwhile is respected.
                service.process!!.waitFor()
                service.packageName
                if (service.isRunning) {
                    service.packageName
                    service.startProcess()
                }
            }
            // Sends the delayed pause and stop events once no activity is resumed or started.
            2 -> {
                val owner = target as ProcessLifecycleOwner
                val resumed = owner.resumedCounter
                val registry = owner.registry
                if (resumed == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // ON_STOP requires pauseSent, so stop is never sent before pause. For example,
                // resumed 0 and started 0 sends ON_PAUSE and then ON_STOP.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            3 -> {
                val loader = target as FontMetadataLoader
                // With no callback registered, the whole load is skipped. The check runs under the
                // lock that guards callback.
                synchronized(loader.lock) {
                    if (loader.callback == null) {
                        return
                    }
                }
                try {
                    val font = loader.fetchFont()
                    val resultCode = font.resultCode
                    if (resultCode == 2) {
                        synchronized(loader.lock) {}
                    }
                    // Any non-zero code becomes an exception, so it reaches the same onFailed and
                    // cleanUp path as the failures below.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    val repository = try {
                        // Two Trace sections are nested, and each finally ends one of them, which
                        // keeps begin and end balanced even when a step throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val typeface = TypefaceHelper.impl.createFromFontInfo(loader.context, arrayOf(font), 0)
                        val buffer = LoadCallback.mapFile(loader.context, font.uri)
                        // A missing typeface and a missing mapped font file both count as failure.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            MetadataRepository(typeface, MetadataParser.parse(buffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock, so a callback cleared during the
                    // load receives nothing. cleanUp runs after both success and failure.
                    synchronized(loader.lock) {
                        loader.callback?.onLoaded(repository)
                    }
                    loader.cleanUp()
                } catch (e: Throwable) {
                    synchronized(loader.lock) {
                        loader.callback?.onFailed(e)
                    }
                    loader.cleanUp()
                }
            }
            // Kinds 4 through 7 hand the target to library helper methods without any further
            // logic here.
            5 -> CarouselLayoutManager.d(target as CarouselLayoutManager)
            6 -> (target as MaterialBackOrchestrator).startListeningForBackCallbacksWithPriorityOverlay()
            7 -> FirebaseInstallations.d(target as FirebaseInstallations)
            8 -> {
                val holder = target as RunnableHolder
                val pending = holder.currentRunnable
                // The held runnable is cleared only after it returns, so each one set on the
                // holder runs at most once through this path.
                if (pending != null) {
                    pending.run()
                    holder.currentRunnable = null
                }
            }
            4 -> WorkInitializer.b(target as WorkInitializer)
            else -> DeferredTask.execute(target as DeferredTask)
        }
    }
}
