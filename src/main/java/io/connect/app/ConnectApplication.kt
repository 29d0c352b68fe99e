/*
 * Ties diagnostic logging setup to the process-wide Application lifecycle.
 */
package io.connect.app

import android.app.Application
import io.connect.app.core.diag.DiagLog

/**
 * Application entry point — runs once per process, before any UI.
 *
 * Starts the diagnostic log ([DiagLog]) so that later log calls are captured.
 */
class ConnectApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Passes the Application, a context that outlives every activity.
        DiagLog.init(this)
    }
}
