/*
 * Hosts the app's single screen in Compose. It shows onboarding until it is done, then the connect
 * screen, with a legal document overlay drawn over either one. Screen actions go through UiActions
 * into ConnectViewModel. The Activity keeps the work that needs an Activity: the VPN consent and
 * notification prompts, opening browser pages, and the share sheet. Every connect path ends in
 * requestVpnThenStart. The chosen language reaches both the base context and a localized Context
 * given to the Compose tree, so a switch re-renders the tree without recreating the Activity.
 */
package io.connect.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import io.connect.app.BuildConfig
import io.connect.app.R
import io.connect.app.update.AppUpdates
import io.connect.app.update.DownloadPage
import java.io.File
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Scoped to this Activity by viewModels(), so it survives configuration changes. Both
     * permission callbacks and every UI action act on this one instance.
     */
    private val vm: ConnectViewModel by viewModels()

    // callback to run once notification-permission prompt resolves (Android 13+)
    private var afterNotificationPrompt: (() -> Unit)? = null

    // applies the saved app language to the Activity's base context
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageStore.wrap(newBase))
    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the Activity is started. RESULT_OK means the user granted VPN consent. Any other
     * code, including backing out of the dialog, only shows the Toast and leaves the tunnel
     * stopped.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            vm.startTunnel()
        } else {
            // The base context keeps the language it was attached with. A switch during the
            // session only saves the value and updates Compose state, so the context is wrapped
            // again here for the Toast text to follow the saved language.
            val context = LanguageStore.wrap(this)
            Toast.makeText(
                context,
                context.getString(R.string.vpn_permission_needed),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * The granted flag is ignored, so onboarding continues whether or not notifications were
     * allowed. Clearing the callback after it runs keeps a later result from running an old
     * continuation again.
     */
    private val notifPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // proceed regardless of the grant result
        afterNotificationPrompt?.invoke()
        afterNotificationPrompt = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // light system bars over the paper background, with dark bar icons
        val bg = Palette.Paper.toArgb()
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(bg, Color.BLACK),
            navigationBarStyle = SystemBarStyle.light(bg, Color.BLACK),
        )
        super.onCreate(savedInstanceState)

        // tab to open first, passed as an intent extra
        val initialTab = intent.getIntExtra(EXTRA_TAB, 0)

        setContent {
            // the language lives in Compose state; the localized Context and its Configuration
            // are provided below so the tree recomposes in the new language
            val uiStateLive = vm.state.collectAsState()
            // Read from the store once. Later changes come only through setLanguage, which saves
            // before updating this state.
            var language by remember { mutableStateOf(LanguageStore.load(this)) }
            // Rebuilt only when language changes, so every composable reading LocalContext gets
            // strings in the current language.
            val ctx = remember(language) { LanguageStore.localized(this, language) }
            // Plain remember is enough because onFinish persists completion before flipping this
            // flag. After recreation, the store already reports onboarding as done.
            var showOnboarding by remember { mutableStateOf(!OnboardingStore.isDone(this)) }
            // tour already completed but consent must be given again
            val reconsentOnly = remember { OnboardingStore.needsReconsentOnly(this) }
            // rememberSaveable keeps an open legal document across configuration changes, so
            // LegalDoc must be a type a Bundle can hold.
            var legalDoc by rememberSaveable { mutableStateOf<LegalDoc?>(null) }
            // fade on language switch — fade out, swap, fade in
            val alpha = remember { Animatable(1f) }
            val scope = rememberCoroutineScope()
            // The order matters. The content fades to 0 in the old language, then the language is
            // saved and swapped while invisible, then it fades back in, so the text change itself
            // is never seen. That is 110 ms out plus 200 ms in, about 310 ms in all.
            val setLanguage: (AppLanguage) -> Unit = { lang ->
                    scope.launch {
                        alpha.animateTo(0f, tween(LANGUAGE_FADE_OUT_MS))
                        LanguageStore.save(this@MainActivity, lang)
                        language = lang
                        alpha.animateTo(1f, tween(LANGUAGE_FADE_IN_MS))
                    }
                }
            ConnectTheme {
                // LocalConfiguration is replaced together with LocalContext so composables that
                // resolve resources recompose with the localized configuration.
                CompositionLocalProvider(
                    LocalContext provides ctx,
                    LocalConfiguration provides ctx.resources.configuration,
                ) {
                    // the legal screen is an overlay: the host screen always renders beneath it
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer { this.alpha = alpha.value },
                        contentAlignment = Alignment.TopStart,
                    ) {
                    // host: onboarding until it is done, then the connect screen
                    if (showOnboarding) {
                        // onRequestNotifications hands over a continuation. It runs after the
                        // permission prompt on Android 13+ or right away on older versions.
                        Onboarding(
                            language = language,
                            onSelectLanguage = setLanguage,
                            onRequestNotifications = { next -> requestNotificationsThen(next) },
                            onOpenLegal = { doc -> legalDoc = doc },
                            onFinish = { OnboardingStore.markDone(this@MainActivity); showOnboarding = false },
                            updateOnly = reconsentOnly,
                        )
                    } else {
                        // Actions that take connectAfterActivation pass it as a success callback,
                        // so VPN consent is requested only once activation, trial or re-activation
                        // completes in the view model. onBuy instead receives
                        // openPaymentPage to open the URL the view model produces.
                        ConnectScreen(
                            state = uiStateLive.value,
                            actions = UiActions(
                                onBuy = { planId -> vm.startPurchase(planId, ::openPaymentPage) },
                                onRetryPlans = vm::loadPlans,
                                onConnect = ::connectExisting,
                                onDisconnect = vm::stopTunnel,
                                onActivateCode = { code -> vm.activateWithCode(code) { connectAfterActivation() } },
                                onConfigChange = vm::onConfigTextChanged,
                                onApplyConfig = ::connectWithManualConfig,
                                onSelectLine = vm::selectLine,
                                onOpenSupport = { openUrl(BuildConfig.SUPPORT_CHANNEL_URL) },
                                onReactivate = { vm.reactivate { connectAfterActivation() } },
                                onTestLatency = vm::testLatency,
                                onRunChecks = vm::runChecks,
                                onExportLog = { vm.exportDiagnostics(::shareDiagnostics) },
                                onSelectLanguage = setLanguage,
                                onOpenLegal = { doc -> legalDoc = doc },
                                onStartTrial = { s -> vm.startTrial(s) { connectAfterActivation() } },
                                onRevealCode = vm::revealCode,
                                onDownloadUpdate = ::openDownloadPage,
                                onDismissUpdate = vm::dismissUpdate,
                                onLoadInvite = vm::loadInvite,
                            ),
                            language = language,
                            initialTab = initialTab,
                        )
                    }
                    // legal overlay — the last doc is retained for the exit animation.
                    AnimatedVisibility(
                        visible = legalDoc != null,
                        enter = slideInVertically(initialOffsetY = { it / 8 }) +
                            fadeIn(),
                        exit = slideOutVertically(targetOffsetY = { it / 8 }) +
                            fadeOut(),
                    ) {
                        // This copy is kept because the overlay's content is still composed while
                        // it slides out, after legalDoc has already become null. Example: open a
                        // document and press back. legalDoc turns null, but shown still holds that
                        // document until the exit animation ends.
                        val shown = remember { mutableStateOf(legalDoc) }
                        // Updated on every recomposition while non-null, so switching to another
                        // document while the overlay is visible shows the new one.
                        legalDoc?.let { shown.value = it }
                        shown.value?.let { doc -> LegalScreen(doc = doc, onClose = { legalDoc = null }) }
                    }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, including coming back from the payment tab. A
        // pending purchase can then be resumed and, if it completes, connected through the usual
        // consent path.
        vm.resumePurchaseIfAny { connectAfterActivation() }
        vm.loadPlans()
        vm.checkTrial()
        vm.refreshFromServer()
        vm.checkForUpdate()
    }

    override fun onPause() {
        // Waiting for payment is stopped whenever the Activity leaves the front.
        // resumePurchaseIfAny in onResume picks it up again.
        vm.stopWaitingForPayment()
        super.onPause()
    }

    private fun openPaymentPage(url: String) {
        // A blank URL does nothing. If the Custom Tab launch throws, a plain ACTION_VIEW is tried,
        // and openUrl swallows its own failures, so opening a payment page never throws out of
        // this method.
        if (url.isBlank()) return
        try {
            val tabs = CustomTabsIntent.Builder().build()
            tabs.launchUrl(this, Uri.parse(url))
        } catch (_: Throwable) {
            openUrl(url)
        }
    }

    /** Opens the download page through [DownloadPage], limited to the allowed update hosts. */
    private fun openDownloadPage(url: String) {
        DownloadPage.open(url, AppUpdates.allowedHosts) {
            // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
            // browser.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)).addCategory(Intent.CATEGORY_BROWSABLE))
        }
    }

    private fun openUrl(url: String) {
        if (url.isBlank()) return
        try {
            // Any failure, such as no app handling the URI, is silently ignored.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) {}
    }

    /** Shares the diagnostics file via the system share sheet; returns whether the share started. */
    private fun shareDiagnostics(file: File): Boolean = try {
        // The authority is the package name plus .diag and must match a declared FileProvider
        // whose paths cover the file. Otherwise getUriForFile throws and the method returns false.
        val uri = FileProvider.getUriForFile(this, "$packageName.diag", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI without any storage
            // permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // true means the chooser was started, not that the user completed a share.
        startActivity(Intent.createChooser(send, file.name)); true
    } catch (_: Throwable) { false }

    /** Reconnect path — config already stored. */
    private fun connectExisting() {
        requestVpnThenStart()
    }

    /** Activation path — after a successful activation, trigger the VPN start. */
    private fun connectAfterActivation() {
        requestVpnThenStart()
    }

    private fun connectWithManualConfig() {
        // A false result stops here, before any permission prompt appears.
        if (!vm.validateAndSave()) return
        requestVpnThenStart()
    }

    private fun requestVpnThenStart() {
        // demo never asks for the VPN permission
        if (vm.isDemo) { vm.startTunnel(); return }
        // prepare returns null when this app already holds VPN consent, and the tunnel then starts
        // at once. Otherwise the returned Intent shows the system consent dialog, and the outcome
        // arrives in vpnPermissionLauncher. Consent can be lost to another VPN app, so it is
        // checked on every connect.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
        } else {
            vm.startTunnel()
        }
    }

    /** Runs [next] immediately on pre-Android 13, or after the POST_NOTIFICATIONS prompt resolves. */
    private fun requestNotificationsThen(next: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only one continuation is held. A second request made before the first prompt
            // resolves replaces it, and the first never runs.
            afterNotificationPrompt = next
            // If the permission is already granted, the launcher reports the result without
            // showing a dialog, and the callback still runs.
            notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            next()
        }
    }

    /**
     * EXTRA_TAB is read in onCreate, where 0 is used when the extra is absent.
     */
    private companion object {
        const val EXTRA_DEMO = "demo"
        const val EXTRA_DEMO_ONBOARDING = "demo_onboarding"
        const val EXTRA_DEMO_SUBSCRIBED = "demo_subscribed"
        const val EXTRA_DEMO_NOTICE = "demo_notice"
        const val EXTRA_DEMO_PLAN = "demo_plan"
        const val EXTRA_TAB = "tab"                         // tab to start on
        // fade timings for a language switch
        const val LANGUAGE_FADE_OUT_MS = 110
        const val LANGUAGE_FADE_IN_MS = 200
    }
}
