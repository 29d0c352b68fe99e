/*
 * Writes the diagnostic export with this view model's file name and header, returning null when
 * the export throws.
 */
package io.connect.app.ui

import android.app.Application
import io.connect.app.core.diag.DiagLog
import java.io.File

internal suspend fun ConnectViewModel.exportDiagnosticsFile(app: Application): File? = runCatching {
    DiagLog.export(app, exportFileName(), diagnosticsHeader())
}.getOrNull()
