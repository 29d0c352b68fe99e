/*
 * Backs the main screen with a single StateFlow of UiState, and every action changes it by copying
 * the current value. refreshLocal reads the subscription, plan, code, expiry, traffic, lines and
 * notice from the purchase and config stores. Server work (provisioning refresh, trial, invite,
 * plans, purchase, activation) runs on Dispatchers.IO inside viewModelScope and then calls
 * refreshLocal, so the screen shows what those calls stored. Tunnel state comes in through the VPN
 * service's STATE broadcasts, which also start or stop the engine client that latency tests need.
 * The receiver registered in init must be unregistered in onCleared.
 */
package io.connect.app.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import io.connect.app.BuildConfig
import io.connect.app.R
import io.connect.app.config.ConfigImporter
import io.connect.app.config.ConfigStore
import io.connect.app.config.LineDelays
import io.connect.app.config.LineSelector
import io.connect.app.core.ActivationCode
import io.connect.app.core.DeviceIdentity
import io.connect.app.core.TrialKey
import io.connect.app.core.api.ApiError
import io.connect.app.core.api.ControlPlaneApi
import io.connect.app.core.api.InviteInfo
import io.connect.app.core.api.JsonCodec
import io.connect.app.core.api.PlanOffer
import io.connect.app.core.api.UrlConnectionTransport
import io.connect.app.core.diag.DiagLog
import io.connect.app.core.diag.DiagReport
import io.connect.app.core.diag.ProbeResult
import io.connect.app.core.diag.SiteProbe
import io.connect.app.core.diag.SiteTargets
import io.connect.app.core.heartbeat.Enforcement
import io.connect.app.purchase.AndroidPurchaseStore
import io.connect.app.purchase.Provisioning
import io.connect.app.purchase.PurchaseCoordinator
import io.connect.app.purchase.TrialCoordinator
import io.connect.app.update.AppUpdates
import io.connect.app.update.UpdateChecker
import io.connect.app.vpn.ActiveProbe
import io.connect.app.vpn.ConnectVpnService
import io.connect.app.vpn.ConnectionState
import io.connect.app.vpn.EngineClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the main screen's state: connection, the stored config, purchases and
 * the trial. The UI renders [UiState]; the VPN status arrives through the
 * service's broadcasts.
 */
class ConnectViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Shared by the purchase, provisioning and trial coordinators below, so whatever they write
     * here is what refreshLocal reads back.
     */
    internal val store = AndroidPurchaseStore(app)
    internal val configStore = ConfigStore(app)

    /**
     * Single API client shared by every server call in this class.
     */
    internal val api = ControlPlaneApi(BuildConfig.CONTROL_PLANE_BASE_URL, UrlConnectionTransport())

    internal val coordinator = PurchaseCoordinator(api, store)

    internal val provisioning = Provisioning(api, store)

    /**
     * The trial flow goes through provisioning and the same store, so a granted trial shows up in
     * the next refreshLocal like any other activation.
     */
    internal val trial = TrialCoordinator(api, provisioning, store)

    internal val updates = AppUpdates.checker(app)

    /**
     * The config text is read synchronously when the object is built; it is an empty string when
     * nothing is stored.
     */
    internal val _state = MutableStateFlow(UiState(configText = configStore.load().orEmpty()))
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** Device fingerprint derived locally from the install id. */
    internal val fingerprint: String
        get() = DeviceIdentity.fingerprint(store.getInstallId())

    /**
     * The broadcast receiver and most actions check this first; when it is true they fill the
     * state from Demo values and make no server or service calls.
     */
    var isDemo: Boolean = false
        private set

    /**
     * Blocks overlapping checkTrial requests: it is set before the launch and cleared only when
     * the reply has been handled.
     */
    private var trialChecking: Boolean = false

    /**
     * Last server answer on trial availability. refreshLocal combines it with the subscription and
     * trial-used flags, so no trial is offered until checkTrial gets a positive reply.
     */
    private var trialFromServer: Boolean = false

    /** Session token the loaded invite belongs to. */
    private var inviteForToken: String? = null

    /** While the tunnel is up, follows the engine's outbound groups and runs line tests. */
    private var groupClient: EngineClient? = null

    /**
     * Timer of the latest latency test; it is replaced on each test and cancelled on disconnect,
     * so an old timer cannot set the test flags later.
     */
    private var delayTimeout: Job? = null

    private var checksJob: Job? = null

    /**
     * Safe to call repeatedly: a second CONNECTED keeps the existing client. Every other state,
     * CONNECTING included, stops the client and clears all latency and check results, so numbers
     * from an earlier tunnel never show. For example, CONNECTED followed by CONNECTING empties
     * lineDelays and checkResults.
     */
    private fun syncEngineProbe(conn: ConnectionState) {
        if (conn == ConnectionState.CONNECTED) {
            if (groupClient != null) return
            groupClient = EngineClient { groups: List<LineDelays.Group> ->
                viewModelScope.launch {
                    // Each group snapshot replaces the whole delay map rather than merging into
                    // it.
                    applyLineDelays(this@ConnectViewModel, groups)
                }
            }.apply { start() }
        } else {
            groupClient?.stop()
            groupClient = null
            // Both jobs are cancelled before the reset below, so neither can set delayTesting or
            // checksRunning again afterwards.
            delayTimeout?.cancel()
            checksJob?.cancel()
            _state.value = _state.value.copy(
                lineDelays = emptyMap(), delayTesting = false, delayTested = false,
                checkResults = emptyMap(), checksStarted = false, checksRunning = false,
            )
        }
    }

    /** Follows the VPN service's state and usage broadcasts. */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (isDemo) return
            // A usage update only re-reads stored values and leaves connection untouched.
            if (intent?.action == "io.connect.app.action.USAGE") {
                refreshLocal()
                return
            }
            if (intent?.action != "io.connect.app.action.STATE") return
            val conn = intent.getStringExtra("state")
                ?: return
            // valueOf throws on an unknown name; runCatching turns that into null, so a broadcast
            // with an unexpected state is dropped.
            val state = runCatching { ConnectionState.valueOf(conn) }.getOrNull() ?: return
            // detail is replaced on every state broadcast and becomes null when the extra is
            // missing.
            _state.value = _state.value.copy(
                connection = state,
                detail = intent.getStringExtra("detail"),
            )
            syncEngineProbe(state)
            // Re-reads the stores after a disconnect so the screen shows their current values.
            if (state == ConnectionState.DISCONNECTED) refreshLocal()
        }
    }

    init {
        val filter = IntentFilter("io.connect.app.action.STATE")
        filter.addAction("io.connect.app.action.USAGE")
        // From API 33 a receiver registered at runtime must say whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(receiver, filter)
        }
        // Stored values are loaded before the probe check, so the connection override below is
        // applied on top of them.
        refreshLocal()
        // A live probe means the tunnel is already up: treat it like a
        // CONNECTED broadcast.
        if (ActiveProbe.current != null) {
            // A model created while the tunnel is already running would otherwise show
            // DISCONNECTED until the next broadcast.
            _state.value = _state.value.copy(connection = ConnectionState.CONNECTED)
            syncEngineProbe(ConnectionState.CONNECTED)
        }
    }

    /**
     * Teardown mirrors init: the receiver is removed, the engine client is stopped, and any
     * payment wait flag is set to false.
     */
    override fun onCleared() {
        getApplication<Application>().unregisterReceiver(receiver)
        groupClient?.stop()
        groupClient = null
        stopWaitingForPayment()
        super.onCleared()
    }

    /**
     * Tests each line's latency once; results arrive through the group
     * stream the probe follows.
     */
    fun testLatency() {
        if (_state.value.delayTesting) return
        if (isDemo) {
            _state.value = _state.value.copy(lineDelays = Demo.delays, delayTested = true)
            return
        }
        // Without a running engine client (tunnel down) nothing changes and delayTesting stays
        // false.
        val client = groupClient ?: return // only the live probe measures
        _state.value = _state.value.copy(delayTesting = true)
        _state.value.lines.forEach { client.urlTest(it.tag) }
        // A new test replaces the old timer, so only the latest test ends the spinner.
        delayTimeout?.cancel()
        delayTimeout = viewModelScope.launch {
            // No reply within the window = no measurement: stop spinning the
            // button; lines that did report keep their delays.
            delay(DELAY_TEST_WAIT_MS)
            // After DELAY_TEST_WAIT_MS (6_000 ms) delayTesting goes false whatever has arrived;
            // lines that never replied simply have no entry.
            _state.value = _state.value.copy(delayTesting = false, delayTested = true)
            DiagLog.event("latency", _state.value.lineDelays.toString())
        }
    }

    /** Runs the site checks against the live tunnel. */
    fun runChecks() {
        // Ignored while a run is in progress; a disconnect cancels the job and clears the flag
        // itself.
        if (_state.value.checksRunning) return
        if (isDemo) {
            _state.value = _state.value.copy(
                checkResults = Demo.checks.associateBy { it.target.id },
                checksStarted = true,
            )
            return
        }
        // With no active probe the call returns without touching state.
        val active = ActiveProbe.current ?: return
        val probe = SiteProbe(active)
        // Old results are cleared first so each target shows up as it finishes.
        _state.value = _state.value.copy(checkResults = emptyMap(), checksStarted = true, checksRunning = true)
        DiagLog.event("check", "start line=${_state.value.selectedLine}")
        checksJob = viewModelScope.launch {
            coroutineScope { runChecksForTargets(this@ConnectViewModel, probe) }
            _state.value = _state.value.copy(checksRunning = false)
            DiagLog.event("check", "done lineDown=${SiteTargets.isLineDown(_state.value.checkResults)}")
        }
    }

    /**
     * Writes a diagnostics file off the main thread and hands it to [share];
     * a missing file or a refused share marks the export as failed.
     */
    fun exportDiagnostics(share: (File) -> Boolean) {
        // A write error becomes null through runCatching, and share returns false on refusal;
        // either case sets exportFailed, and a successful share clears it.
        viewModelScope.launch {
            val app: Application = getApplication()
            val file = withContext(Dispatchers.IO) {
                // The file goes into a fresh folder under cacheDir that holds only the newest export.
                exportDiagnosticsFile(app)
            }
            val ok = file != null && share(file)
            _state.value = _state.value.copy(exportFailed = !ok)
        }
    }

    internal fun exportFileName(): String {
        // Minute-level stamp; Locale.US keeps the digits ASCII whatever the device locale.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US)
            .format(Date())
        return "lumen-diag-v${BuildConfig.VERSION_NAME}-$stamp.txt"
    }

    /** The non-log part of a self-contained report (see [DiagReport]). */
    internal fun diagnosticsHeader(): String {
        // The state is read once so every header line describes the same snapshot.
        val s = _state.value
        val cm = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
        // With no active network caps is null, every entry below drops out, and the network line
        // prints an empty list.
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        val net = listOfNotNull(
            "wifi".takeIf { caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true },
            "cellular".takeIf { caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true },
            "tunnel".takeIf { caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true },
        )
        // Fixed header lines, followed by one indented line for each site check result.
        return (listOf(
            "app: v${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) test=${BuildConfig.TEST_BUILD}",
            "time: ${Date()}",
            "device: ${Build.MANUFACTURER} ${Build.MODEL} android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT} abi=${Build.SUPPORTED_ABIS.firstOrNull()}",
            "network: $net",
            "state: connection=${s.connection} subscribed=${s.hasSubscription} plan=${s.plan} notice=${s.notice}",
            "line: selected=${s.selectedLine} delays=${s.lineDelays}",
            "remaining: bytes=${s.trafficRemaining} expiresAt=${s.expiresAtMillis}",
            DiagReport.configSummary(configStore.load()),
            "checks: lineDown=${SiteTargets.isLineDown(s.checkResults)}",
        ) + s.checkResults.values.map { "  ${it.logLine(true)}" }).joinToString("\n")
    }

    /** Re-reads the stored subscription, config and notice into the state. */
    private fun refreshLocal() {
        // Rebuilds the stored fields of the state. Fields held only in memory, such as connection,
        // busy and the delays, keep their values through base.
        if (isDemo) return
        val config = configStore.load()
        val hasSubscription = store.hasSubscription()
        // The loaded invite belongs to a session that has since changed: forget it.
        val inviteStale = inviteForToken.let { it != null && it != store.loadSessionToken() }
        if (inviteStale) inviteForToken = null
        val base = if (inviteStale) {
            _state.value.copy(invite = null, inviteLoading = false, inviteFailed = false, inviteUnavailable = false)
        } else {
            _state.value
        }
        val plan = store.loadPlan()
        val hasCode = store.loadCode() != null
        // Offered only when the server said yes, there is no subscription, and the trial has not
        // been used.
        val trialOffered = trialFromServer && !hasSubscription && !store.isTrialUsed()
        // The expiry is stored as an ISO 8601 string and exposed as epoch milliseconds.
        val expiresAt = store.loadExpiresAt()?.let { JsonCodec.parseIso8601Millis(it) }
        val trafficRemaining = store.loadTrafficRemaining()
        val lines = config?.let { LineSelector.lines(it) }.orEmpty()
        val selected = config?.let { LineSelector.selected(it) }
        // A stored notice name that no Enforcement value matches becomes null.
        val notice = store.loadNotice()?.let { runCatching { Enforcement.valueOf(it) }.getOrNull() }
        _state.value = base.copy(
            hasSubscription = hasSubscription,
            expiresAtMillis = expiresAt,
            trafficRemaining = trafficRemaining,
            plan = plan,
            hasCode = hasCode,
            trialOffered = trialOffered,
            lines = lines,
            selectedLine = selected,
            notice = notice,
        )
    }

    fun refreshFromServer() {
        if (isDemo) return
        // Without a session token there is nothing to refresh and the state is left as is.
        val token = store.loadSessionToken() ?: return
        viewModelScope.launch {
            // Failures are swallowed; refreshLocal still runs, so the screen shows whatever is
            // stored.
            withContext(Dispatchers.IO) { runCatching { refreshFromServer(token) } }
            refreshLocal()
        }
    }

    /**
     * Re-activates with the stored plan code. Returns true when a code was
     * found and activation started.
     */
    fun reactivate(onReadyToConnect: () -> Unit): Boolean {
        // Without a stored code nothing starts and false is returned; otherwise the code goes
        // through the same path as a typed one.
        val code = store.loadCode() ?: return false
        activateWithCode(code, onReadyToConnect)
        return true
    }

    /** No-op. */
    fun enableDemo(subscribed: Boolean, notice: String? = null, plan: String? = null) {}

    /**
     * Asks the server whether the free trial is still available for this
     * device. No key derivable = no offer.
     */
    fun checkTrial() {
        // Nothing happens in demo mode or while a check is already out.
        if (isDemo || trialChecking) return
        // These local checks run before any network call; each of them forces the offer off
        // straight away.
        if (store.hasSubscription() || store.isTrialUsed() || trialKey() == null) {
            trialFromServer = false
            _state.value = _state.value.copy(trialOffered = false)
            return
        }
        trialChecking = true
        viewModelScope.launch {
            trialFromServer = withContext(Dispatchers.IO) {
                // The key is derived again on the IO thread; a null key or any exception counts as
                // not offered.
                trialKey()?.let { runCatching { checkTrialOffered() }.getOrDefault(false) } ?: false
            }
            trialChecking = false
            // refreshLocal turns trialFromServer into trialOffered together with the local flags.
            refreshLocal()
        }
    }

    /**
     * Starts the free trial, optionally with a promo code. Failure carries a
     * reason for the screen.
     */
    fun startTrial(promoInput: String?, onReadyToConnect: () -> Unit) {
        val current = _state.value
        // busy and trialBusy block the purchase and trial flows alike, so only one of them runs at
        // a time.
        if (current.busy || current.trialBusy) return
        if (isDemo) return simulateTrial()
        // Without a derivable key the call returns without touching state.
        val key = trialKey() ?: return
        _state.value = current.copy(trialBusy = true, trialFailure = null)
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { startTrialResult(this@ConnectViewModel, key, promoInput) }
            val ready = result as? TrialCoordinator.Result.Ready
            // The when has no else branch, so Ready and Failed are the only outcomes that get
            // logged.
            DiagLog.event("trial", when (result) {
                is TrialCoordinator.Result.Ready -> "ok${" promo".takeIf { result.promoApplied } ?: ""}"
                is TrialCoordinator.Result.Failed -> "failed ${result.reason} ${result.detail ?: ""}"
            })
            val s = _state.value
            // A failure keeps the previous purchase stage; trialFailure becomes null on success.
            _state.value = s.copy(
                purchase = if (ready != null) PurchaseCoordinator.Stage.Ready else s.purchase,
                trialBusy = false,
                trialFailure = (result as? TrialCoordinator.Result.Failed)?.reason,
                trialPromoApplied = ready?.promoApplied == true,
            )
            refreshLocal()
            // The callback runs after refreshLocal, so the state already shows the new
            // subscription when connecting starts.
            if (ready != null) onReadyToConnect()
        }
    }

    /**
     * Derives the trial key from ANDROID_ID. Null when the id is unavailable
     * or blank.
     */
    internal fun trialKey(): String? {
        // A null or blank ANDROID_ID gives no key, and with it no trial.
        val raw = Settings.Secure.getString(
            getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID,
        )?.takeIf { it.isNotBlank() } ?: return null
        return TrialKey.derive(raw)
    }

    /** Demo stand-in for a granted trial, without a server. */
    private fun simulateTrial() {
        viewModelScope.launch {
            // Demo values: expiry is now plus 86_400_000 ms (24 h), and traffic is 1024 × 1024 ×
            // 1024 = 1,073,741,824 bytes.
            _state.value = _state.value.copy(trialBusy = true)
            delay(1_200)
            val s = _state.value
            _state.value = s.copy(
                hasSubscription = true,
                purchase = PurchaseCoordinator.Stage.Ready,
                expiresAtMillis = System.currentTimeMillis() + 86_400_000L,
                trafficRemaining = 1024L * 1024 * 1024,
                plan = "free",
                hasCode = true,
                trialOffered = false,
                trialBusy = false,
            )
        }
    }

    /** Reveals the stored plan code. Null when none issued. */
    fun revealCode(): String? =
        if (isDemo) null else store.loadCode()

    /**
     * Fetches the invite info on demand. A transient failure sets
     * [UiState.inviteFailed] (retryable); a permanent refusal sets
     * [UiState.inviteUnavailable].
     */
    fun loadInvite() {
        val current = _state.value
        // A loaded, loading or permanently refused invite blocks a new fetch; inviteFailed does
        // not, so a retry is possible.
        if (current.invite != null || current.inviteLoading || current.inviteUnavailable) return
        if (isDemo) {
            _state.value = current.copy(invite = Demo.invite, inviteUnavailable = Demo.invite == null)
            return
        }
        val token = store.loadSessionToken() ?: return
        // inviteFailed is cleared while the fetch runs so the screen shows loading instead of the
        // error.
        _state.value = current.copy(inviteLoading = true, inviteFailed = false)
        viewModelScope.launch {
            val outcome = withContext(Dispatchers.IO) { loadInviteOutcome(token) }
            // The session changed while the call was out: drop the result.
            if (store.loadSessionToken() != token) {
                _state.value = _state.value.copy(inviteLoading = false)
                return@launch
            }
            // A response that InviteCard.isUsable rejects counts like a failure without an error,
            // so it is retryable.
            val info = outcome.getOrNull()?.takeIf(InviteCard::isUsable)
            // loadInviteOutcome captures only ApiError; other exceptions propagate.
            val failure = outcome.exceptionOrNull() as? ApiError
            if (info == null) DiagLog.event("invite", "failed ${failure?.message ?: "unusable response"}")
            // Recording the token lets refreshLocal drop this result once the session changes.
            inviteForToken = token
            // Outcomes: a usable info sets invite; an ApiError judged permanent sets
            // inviteUnavailable; anything else sets inviteFailed.
            val permanent = failure != null && InviteCard.isPermanent(failure)
            _state.value = _state.value.copy(
                invite = info,
                inviteLoading = false,
                inviteFailed = info == null && !permanent,
                inviteUnavailable = permanent,
            )
        }
    }

    /** Checks for a newer release. */
    fun checkForUpdate() {
        if (isDemo) return
        viewModelScope.launch {
            // Only whether check returned something is kept; the offer shown comes from
            // updates.current().
            val found = withContext(Dispatchers.IO) { checkForUpdateOffer() } != null
            _state.value = _state.value.copy(update = if (found) updates.current() else null)
        }
    }

    /** Hides the offered update and remembers the dismissal for its version. */
    fun dismissUpdate() {
        // The offer is hidden in any mode, but the dismissal is stored for its versionCode only
        // outside demo.
        val offered = _state.value.update ?: return
        _state.value = _state.value.copy(update = null)
        if (isDemo) return
        updates.dismiss(offered.versionCode)
    }

    /** Fetches the plan catalog for the subscription screen. */
    fun loadPlans() {
        // A fetch already in progress is not repeated.
        if (isDemo || _state.value.plansLoading) return
        _state.value = _state.value.copy(plansLoading = true, plansFailed = false)
        viewModelScope.launch {
            // Threw = fetch failed → failed panel (retry).
            val plans = runCatching { withContext(Dispatchers.IO) { loadPlansResult() } }
            _state.value = _state.value.copy(
                plans = PlanCopy.visible(plans.getOrNull().orEmpty()),
                plansLoading = false,
                plansFailed = plans.isFailure,
            )
        }
    }

    /**
     * Creates an order and hands its payment URL to [onPaymentUrl]. In demo
     * mode this simulates the purchase instead.
     */
    fun startPurchase(planId: String, onPaymentUrl: (String) -> Unit) {
        // Like startTrial, this is refused while either flow is busy.
        val s = _state.value
        if (s.busy || s.trialBusy) return
        if (isDemo) return simulateBusy()
        stopWaitingForPayment() // a fresh order supersedes any still-running wait
        _state.value = s.copy(busy = true)
        viewModelScope.launch {
            val stage = withContext(Dispatchers.IO) { startPurchaseStage(this@ConnectViewModel, planId) }
            // busy is cleared whatever stage comes back.
            _state.value = _state.value.copy(purchase = stage, busy = false)
            if (stage is PurchaseCoordinator.Stage.AwaitingPayment) {
                // The state already holds AwaitingPayment when the URL is handed out.
                onPaymentUrl(stage.paymentUrl)
            } else if ((stage as? PurchaseCoordinator.Stage.Failed)?.reason == PurchaseCoordinator.Reason.OfferUnavailable) {
                // The offer is gone: refetch the plan list.
                loadPlans()
            }
        }
    }

    /** Set while a resumed order is being waited on; cleared to stop the wait. */
    private var waitingFlag: AtomicBoolean? = null

    /** Resumes waiting on an order left in flight, if an order token is stored. */
    fun resumePurchaseIfAny(onReadyToConnect: () -> Unit) {
        // At most one resumed wait runs at a time, and none runs during another server action.
        if (isDemo || _state.value.busy || waitingFlag != null) return
        // Without a stored order token there is no order to resume.
        if (store.loadOrderToken() == null) return
        val flag = AtomicBoolean(true)
        waitingFlag = flag
        // wasWaiting is true only when the screen was already showing a payment wait; only then is
        // WaitingForPayment shown, otherwise the resume runs without anything visible.
        val wasWaiting = _state.value.purchase.let {
            it is PurchaseCoordinator.Stage.AwaitingPayment || it == PurchaseCoordinator.Stage.WaitingForPayment
        }
        if (wasWaiting) {
            _state.value = _state.value.copy(purchase = PurchaseCoordinator.Stage.WaitingForPayment)
        }
        viewModelScope.launch {
            // resumePurchaseStage receives the flag; stopWaitingForPayment sets it to false.
            val stage = withContext(Dispatchers.IO) { resumePurchaseStage(flag) }
            // Idle leaves the state untouched.
            if (stage == PurchaseCoordinator.Stage.Idle) return@launch
            if (waitingFlag === flag) waitingFlag = null // else stopWaitingForPayment already freed it
            DiagLog.event("purchase", "resume finished ${stage::class.java.simpleName}")
            // The stage is filtered by visibleStage before display, and refreshLocal then picks up
            // anything the resume stored.
            _state.value = _state.value.copy(purchase = visibleStage(stage, wasWaiting))
            refreshLocal()
            if (stage == PurchaseCoordinator.Stage.Ready) onReadyToConnect()
        }
    }

    // A gone order shows nothing; without a visible wait, only activation
    // failures are shown.
    private fun visibleStage(stage: PurchaseCoordinator.Stage, wasWaiting: Boolean): PurchaseCoordinator.Stage {
        // Stages that are not failures pass through unchanged.
        val reason = (stage as? PurchaseCoordinator.Stage.Failed)?.reason ?: return stage
        // Example: Failed(OrderGone) always becomes Idle; another failure becomes Idle when
        // wasWaiting is false unless it is ActivationFailed; with wasWaiting true it is shown.
        return when {
            reason == PurchaseCoordinator.Reason.OrderGone -> PurchaseCoordinator.Stage.Idle
            !wasWaiting && reason != PurchaseCoordinator.Reason.ActivationFailed -> PurchaseCoordinator.Stage.Idle
            else -> stage
        }
    }

    /** Stops a running payment wait. */
    fun stopWaitingForPayment() {
        // The flag is set to false before the reference is dropped, so the running resume still
        // sees the stop through its own copy.
        waitingFlag?.set(false)
        waitingFlag = null
    }

    /** Activates with a user-entered code. */
    fun activateWithCode(rawCode: String, onReadyToConnect: () -> Unit) {
        // The code is normalized before the blank check, so input that normalizes to blank is
        // ignored.
        val code = ActivationCode.normalize(rawCode)
        val s = _state.value
        if (s.busy || s.trialBusy || code.isBlank()) return
        if (isDemo) return simulateBusy()
        _state.value = s.copy(busy = true)
        viewModelScope.launch {
            val stage = withContext(Dispatchers.IO) { activateWithCodeStage(code) }
            val ready = stage == PurchaseCoordinator.Stage.Ready
            _state.value = _state.value.copy(purchase = stage, busy = false)
            // The stored activation results are read back before the callback, which runs only for
            // Ready.
            refreshLocal()
            if (ready) onReadyToConnect()
        }
    }

    /** Replaces the config editor's text and clears the import error. */
    fun onConfigTextChanged(text: String) {
        // Any edit clears the last import error.
        _state.value = _state.value.copy(configText = text, importErrorRes = null)
    }

    /**
     * Validates the config text; on success the normalized config is stored,
     * otherwise the import error is shown.
     */
    fun validateAndSave(): Boolean {
        // The normalized config is what gets stored; configText keeps what the user typed.
        val res = ConfigImporter.validate(_state.value.configText)
        return when (res) {
            is ConfigImporter.Result.Ok -> {
                configStore.save(res.normalized)
                _state.value = _state.value.copy(hasSubscription = true, importErrorRes = null)
                // This also resets the line list and the selected line from the new config.
                refreshLocal() // picks up the lines the new config offers
                true
            }
            is ConfigImporter.Result.Fail -> {
                _state.value = _state.value.copy(importErrorRes = errorRes(res.error))
                false
            }
        }
    }

    /**
     * The when covers every ImportError without an else, so a new error type must be added here.
     */
    private fun errorRes(error: ConfigImporter.ImportError): Int = when (error) {
        ConfigImporter.ImportError.Empty -> R.string.import_error_empty
        ConfigImporter.ImportError.NotJson -> R.string.import_error_not_json
        ConfigImporter.ImportError.MissingOutbounds -> R.string.import_error_missing_outbounds
    }

    /** Selects a server line; a hot change reconnects so it takes effect. */
    fun selectLine(tag: String) {
        // In demo mode only the selection in the state changes; nothing is saved.
        if (isDemo) {
            _state.value = _state.value.copy(selectedLine = tag)
            return
        }
        val c = configStore.load() ?: return
        // When LineSelector.select returns null, nothing is saved or restarted.
        val updated = LineSelector.select(c, tag) ?: return
        configStore.save(updated)
        DiagLog.event("line", "selected $tag")
        refreshLocal()
        val conn = _state.value.connection
        // Only a running or starting tunnel is restarted; otherwise the saved choice applies on
        // the next start.
        if (conn == ConnectionState.CONNECTED || conn == ConnectionState.CONNECTING) {
            // The stop intent is sent first, and the start follows after RECONNECT_GAP_MS (800
            // ms).
            stopTunnel()
            viewModelScope.launch {
                delay(RECONNECT_GAP_MS)
                startTunnel()
            }
        }
    }

    /**
     * Sends the service an intent with no action; the connection state comes back through the
     * STATE broadcasts, not from this call.
     */
    fun startTunnel() {
        if (isDemo) {
            _state.value = _state.value.copy(notice = null)
            return simulateConnection(true)
        }
        // A manual start clears any surfaced notice.
        store.clearNotice()
        // The notice is cleared in the store and in the state, so a later refreshLocal does not
        // bring it back.
        _state.value = _state.value.copy(notice = null)
        val app = getApplication<Application>()
        app.startService(Intent(app, ConnectVpnService::class.java))
    }

    /**
     * Sends the same service the STOP action; the state again changes only when the broadcast
     * arrives.
     */
    fun stopTunnel() {
        if (isDemo) return simulateConnection(false)
        val app = getApplication<Application>()
        app.startService(
            Intent(app, ConnectVpnService::class.java)
                .setAction("io.connect.app.action.STOP"),
        )
    }

    /**
     * Demo connect goes CONNECTING, then CONNECTED after 1_200 ms; disconnect is immediate.
     */
    private fun simulateConnection(connect: Boolean) {
        viewModelScope.launch {
            if (connect) {
                _state.value = _state.value.copy(connection = ConnectionState.CONNECTING)
                delay(1_200)
                _state.value = _state.value.copy(connection = ConnectionState.CONNECTED)
            } else {
                _state.value = _state.value.copy(connection = ConnectionState.DISCONNECTED)
            }
        }
    }

    /** A demo stand-in for a server round-trip (purchase, activation). */
    private fun simulateBusy() {
        // Demo round trip: busy for 1200 ms, then Ready.
        viewModelScope.launch {
            _state.value = _state.value.copy(busy = true)
            delay(1200)
            _state.value = _state.value.copy(purchase = PurchaseCoordinator.Stage.Ready, busy = false)
        }
    }

    private companion object {
        /** How long to wait for latency measurements before giving up. */
        const val DELAY_TEST_WAIT_MS = 6_000L

        /** Pause between stopping and restarting the tunnel on a line change. */
        const val RECONNECT_GAP_MS = 800L
    }

    /**
     * Immutable snapshot; each change replaces it through copy on _state, and the writes in this
     * class happen on viewModelScope or the caller's thread. lineDelays and checkResults are keyed
     * by line tag and target id, and a trafficRemaining of -1 means not yet known.
     */
    data class UiState(
        val connection: ConnectionState = ConnectionState.DISCONNECTED,
        val hasSubscription: Boolean = false,
        /** Priced plans for the purchase screen. */
        val plans: List<PlanOffer> = emptyList(),
        val plansLoading: Boolean = false,
        val plansFailed: Boolean = false,
        val purchase: PurchaseCoordinator.Stage = PurchaseCoordinator.Stage.Idle,
        val busy: Boolean = false,
        /** Expiry (epoch ms) from an activation; null until one sets it. */
        val expiresAtMillis: Long? = null,
        /** Remaining traffic in bytes; -1 until set. */
        val trafficRemaining: Long = -1,
        /** The stored plan id, or null. */
        val plan: String? = null,
        /** An activation code is stored. */
        val hasCode: Boolean = false,
        /** The free trial can be offered. */
        val trialOffered: Boolean = false,
        val trialBusy: Boolean = false,
        /** Why the last trial attempt failed, or null. */
        val trialFailure: TrialCoordinator.Failure? = null,
        /** The trial activation applied a promo. */
        val trialPromoApplied: Boolean = false,
        /** Invite info for the invite sheet. */
        val invite: InviteInfo? = null,
        val inviteLoading: Boolean = false,
        /** The invite fetch failed and can be retried. */
        val inviteFailed: Boolean = false,

        /** The invite was refused permanently; no retry. */
        val inviteUnavailable: Boolean = false,
        /** The lines read back from the stored config (empty until one is imported). */
        val lines: List<LineSelector.Line> = emptyList(),
        val selectedLine: String? = null,
        /** The stored enforcement notice; null = none. */
        val notice: Enforcement? = null,
        /** Per-line delays from the outbound group (ms); empty = no probe. */
        val lineDelays: Map<String, Int> = emptyMap(),
        val delayTesting: Boolean = false,
        /** A latency test has finished at least once. */
        val delayTested: Boolean = false,
        /** Site check results keyed by target id. */
        val checkResults: Map<String, ProbeResult> = emptyMap(),
        /** A check run has started at least once. */
        val checksStarted: Boolean = false,
        val checksRunning: Boolean = false,
        /** The last diagnostics export failed. */
        val exportFailed: Boolean = false,
        /** An offered newer release, or null. */
        val update: UpdateChecker.Offer? = null,
        val configText: String = "",
        @StringRes val importErrorRes: Int? = null,
        /** Detail text from the latest state broadcast; null = none. */
        val detail: String? = null,
    )
}
