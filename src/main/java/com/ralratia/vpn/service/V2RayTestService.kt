/*
 * Runs delay measurements in a service that can be started but not bound. Key 7 launches
 * MeasureDelayCoroutine for the DelayRequest in content, and key 72 cancels every launched
 * measurement. A null intent or a missing key matches neither branch.
 */
package com.ralratia.vpn.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.service.MeasureDelayCoroutine
import core.types.DelayRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

/**
 * Measures servers one at a time: 7 measures the server of its DelayRequest (reply 71), 72 cancels
 * the measurements still waiting.
 */
class V2RayTestService : Service() {
    /**
     * SupervisorJob stops one failed measurement from cancelling the others, and the single-thread
     * executor runs all of their code on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getIntExtra("key", 0)) {
            7 -> {
                val request = intent.getSerializableExtra("content") as DelayRequest
                scope.launch(block = MeasureDelayCoroutine(request, this, null) as suspend CoroutineScope.() -> Unit)
            }
            // cancelChildren leaves the scope's job active, so later key-7 requests still launch.
            72 -> scope.coroutineContext.cancelChildren()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
