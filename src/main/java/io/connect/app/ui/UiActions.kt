/*
 * Groups the callbacks the UI fires, so composables take one object while the caller supplies the
 * behavior.
 */
package io.connect.app.ui

/**
 * onLoadInvite alone defaults to a no-op; onReactivate and onRevealCode return a value, and
 * onRevealCode may return null.
 */
class UiActions(
    val onBuy: (String) -> Unit,
    val onRetryPlans: () -> Unit,
    val onConnect: () -> Unit,
    val onDisconnect: () -> Unit,
    val onActivateCode: (String) -> Unit,
    val onConfigChange: (String) -> Unit,
    val onApplyConfig: () -> Unit,
    val onSelectLine: (String) -> Unit,
    val onOpenSupport: () -> Unit,
    val onReactivate: () -> Boolean,
    val onTestLatency: () -> Unit,
    val onRunChecks: () -> Unit,
    val onExportLog: () -> Unit,
    val onSelectLanguage: (AppLanguage) -> Unit,
    val onOpenLegal: (LegalDoc) -> Unit,
    val onStartTrial: (String) -> Unit,
    val onRevealCode: () -> String?,
    val onDownloadUpdate: (String) -> Unit,
    val onDismissUpdate: () -> Unit,
    val onLoadInvite: () -> Unit = {},
)
