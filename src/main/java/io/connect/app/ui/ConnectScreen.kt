/*
 * The main screen once onboarding is done: an update banner on top, four pages (connect, plans,
 * lines, account) switched by a pill tab bar at the bottom, and every page a plain scrolling
 * column of Kit widgets. The screen holds only view state (the tab, the typed code and promo, the
 * wheel position, the revealed code, the open advanced section); everything else comes from
 * [UiState], and every control hands its intent to [UiActions]. The state holders, click handlers
 * and transitions it uses live in their own files in this package.
 */
package io.connect.app.ui

import android.content.Intent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.background
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import io.connect.app.BuildConfig
import io.connect.app.R
import io.connect.app.config.LineSelector
import io.connect.app.core.diag.ProbePhase
import io.connect.app.core.diag.ProbeResult
import io.connect.app.core.diag.ProbeVerdict
import io.connect.app.core.diag.SiteTarget
import io.connect.app.core.diag.SiteTargets
import io.connect.app.core.heartbeat.Enforcement
import io.connect.app.purchase.PurchaseCoordinator
import io.connect.app.ui.ConnectViewModel.UiState
import io.connect.app.vpn.ConnectionState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * One day in milliseconds (24 × 60 × 60 × 1000). daysLeft adds DAY_MS − 1 before dividing, so it
 * rounds up: 36 hours left is (129,600,000 + 86,399,999) / 86,400,000 = 2 days. An expiry one hour
 * past gives 82,799,999 / 86,400,000 = 0, and an older one goes negative and is raised to 0.
 */
private const val DAY_MS = 86_400_000L

/**
 * The main screen: [UpdateBanner], the page of the selected [Tab], and the [PillTabBar].
 * [initialTab] is the tab index to open first (out-of-range values open the nearest tab).
 */
@Composable
fun ConnectScreen(
    state: UiState,
    actions: UiActions,
    language: AppLanguage,
    initialTab: Int,
) {
    // Saveable, so a configuration change keeps the open tab; the pages' own view state is held
    // here too, so it survives switching tabs.
    val tabState = rememberSaveable { mutableIntStateOf(initialTab.coerceIn(0, Tab.entries.size - 1)) }
    // Plain remember, unlike tabState. This holder and the ones below last while the screen stays
    // in composition, so a typed code or promo survives a tab switch, but not a configuration
    // change that recreates the composition.
    val codeState = remember { AccountPageCodeState() }
    // Read by the account page. Its activate button shows busy, and its outcome text shows, only
    // while this is true, so work started from another page does not appear there.
    val submittedState = remember { mutableStateOf(false) }
    val advancedOpen = remember { AccountPageAdvancedOpenState() }
    val promoState = remember { TrialOfferPromoState() }
    val promoOpen = remember { TrialOfferPromoOpenState() }
    // A raw wheel index into state.plans. PlansPage clamps it on every read, because the list may
    // have shrunk since the index was set.
    val planIndex = remember { PlansPageIndexState() }
    // The code shown in the move-phone section. While it is empty, the section shows the reveal
    // link instead. It is held here, so a revealed code stays shown across tab switches.
    val revealedCode = remember { mutableStateOf("") }

    // background comes before the inset paddings, so the paper colour fills behind the status and
    // navigation bars while the content starts inside them.
    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.Paper)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 22.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        // The banner sits above AnimatedContent, so it stays in place while the pages slide
        // beneath it.
        UpdateBanner(
            offer = state.update,
            onDownload = { offer -> actions.onDownloadUpdate(offer.downloadUrl) },
            onDismiss = actions.onDismissUpdate,
        )
        // Keyed on the tab index. weight(1f) gives the pages all the height the banner and the tab
        // bar leave. The scroll state is remembered inside the content, so each page that is shown
        // gets its own scroll position.
        AnimatedContent(
            targetState = tabState.intValue,
            modifier = Modifier.weight(1f),
            transitionSpec = ConnectScreenHorizontalSlide,
            label = "tabs",
        ) { tab ->
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // The index is a position in Tab.entries, so the page follows the enum's
                // declaration order. The icons and labels passed to PillTabBar must list the tabs
                // in that same order: Connect, Plans, Lines, Account.
                when (Tab.entries[tab]) {
                    // Each page gets only the holders it needs. Because these holders live in this
                    // screen, a page keeps them when it leaves composition on a tab switch.
                    Tab.Connect -> ConnectPage(state, actions, tabState, promoState, promoOpen)
                    Tab.Plans -> PlansPage(state, actions, tabState, planIndex)
                    Tab.Lines -> LinesPage(state, actions)
                    Tab.Account -> AccountPage(state, actions, language, codeState, submittedState, advancedOpen, revealedCode)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
        // onSelect writes the chosen position straight into tabState, which drives both the
        // selected pill and the page shown above.
        PillTabBar(
            icons = listOf(Icons.Filled.Home, Icons.Filled.ShoppingCart, Icons.Filled.LocationOn, Icons.Filled.Person),
            labels = listOf(
                stringResource(R.string.tab_connect),
                stringResource(R.string.tab_plans),
                stringResource(R.string.tab_lines),
                stringResource(R.string.tab_account),
            ),
            selected = tabState.intValue,
            onSelect = { tabState.intValue = it },
            modifier = Modifier.padding(vertical = 12.dp),
        )
    }
}

// ---- Connect ----

@Composable
private fun ConnectPage(
    state: UiState,
    actions: UiActions,
    tabState: MutableIntState,
    promoState: MutableState<String>,
    promoOpen: MutableState<Boolean>,
) {
    // Remembered for this tabState, so recompositions reuse one handler. Each invoke writes the
    // Plans or Account ordinal into the shared tab index, and that switches the page.
    val toPlans = remember(tabState) { ConnectPageSelectPlansTab(tabState) }
    val toAccount = remember(tabState) { ConnectPageSelectAccountTab(tabState) }
    // Computed once per composition and used for both the notice text and the button label below.
    val trial = PlanCopy.isTrial(state.plan)

    PageHeader(stringResource(R.string.hero_title), "01")
    Text(stringResource(R.string.hero_note), style = Type.Body, color = Palette.InkSoft)
    Spacer(Modifier.height(20.dp))

    SubscriptionCard(state, onOpenAccount = toAccount)

    // The enforcement notice and the ways out of it.
    state.notice?.let { notice ->
        Spacer(Modifier.height(20.dp))
        MonoLabel(stringResource(R.string.notice_label), color = Palette.Danger)
        Spacer(Modifier.height(8.dp))
        // REVOKED is checked first, so a revoked trial still gets the revoked text. Any other
        // notice gives the trial-over text on a trial plan and the expired text otherwise.
        val text = when {
            notice == Enforcement.REVOKED -> R.string.notice_revoked
            trial -> R.string.notice_trial_over
            else -> R.string.notice_expired
        }
        Text(stringResource(text), style = Type.Body, color = Palette.Ink)
        Spacer(Modifier.height(14.dp))
        // Only a revoked subscription offers re-activation. Every notice gets the plan button
        // below.
        if (notice == Enforcement.REVOKED) {
            // Without a stored code there is nothing to re-activate (onReactivate answers false):
            // the account page takes a code instead.
            FeedbackButton(
                text = stringResource(R.string.cta_reactivate),
                onClick = { if (!actions.onReactivate()) toAccount() },
                phase = if (state.busy) ButtonPhase.Busy else ButtonPhase.Idle,
            )
            Spacer(Modifier.height(10.dp))
        }
        // The renew label goes only to an expired plan that is not a trial. A trial that ran out,
        // a revoked subscription or any other notice reads choose-plan. Both labels lead to the
        // Plans tab.
        FeedbackButton(
            text = stringResource(if (notice == Enforcement.EXPIRED && !trial) R.string.cta_renew else R.string.cta_choose_plan),
            onClick = toPlans,
            dark = false,
        )
    }

    // The trial block appears only when the state offers a trial, and sits below any notice.
    if (state.trialOffered) {
        Spacer(Modifier.height(20.dp))
        TrialOffer(state, actions, promoState, promoOpen)
    }

    // The connection state, sliding up or down as it moves through the states.
    Spacer(Modifier.height(24.dp))
    // The target is the ordinal, which the content maps back through ConnectionState.entries. The
    // transition therefore compares positions in the enum's declared order.
    AnimatedContent(
        targetState = state.connection.ordinal,
        transitionSpec = ConnectPageTransition,
        label = "status",
    ) { ordinal ->
        val connection = ConnectionState.entries[ordinal]
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The ring is full when connected, half-full while connecting or disconnecting, and
            // empty when disconnected or failed. ERROR also turns it red.
            ProgressRing(
                progress = when (connection) {
                    ConnectionState.CONNECTED -> 1f
                    ConnectionState.CONNECTING, ConnectionState.DISCONNECTING -> 0.5f
                    ConnectionState.DISCONNECTED, ConnectionState.ERROR -> 0f
                },
                size = 56.dp,
                stroke = 7.dp,
                color = if (connection == ConnectionState.ERROR) Palette.Danger else Palette.Ink,
            )
            Spacer(Modifier.width(16.dp))
            Text(stringResource(statusRes(connection)), style = Type.Title, color = Palette.Ink)
        }
    }
    // The hint appears only in the ERROR state. state.detail above it may be absent.
    if (state.connection == ConnectionState.ERROR) {
        Spacer(Modifier.height(10.dp))
        // The service's own words for the failure, e.g. that the engine is unavailable.
        state.detail?.let { detail ->
            Text(detail, style = Type.Small, color = Palette.Danger)
            Spacer(Modifier.height(4.dp))
        }
        Text(stringResource(R.string.connect_error_hint), style = Type.Small, color = Palette.InkSoft)
    }
    Spacer(Modifier.height(20.dp))
    // CONNECTING counts as up, so the button offers disconnect while a connection is being made.
    // DISCONNECTING does not count, so the button already reads connect, shown in the busy phase
    // set below.
    val up = state.connection == ConnectionState.CONNECTED || state.connection == ConnectionState.CONNECTING
    FeedbackButton(
        text = stringResource(if (up) R.string.disconnect else R.string.connect),
        onClick = if (up) actions.onDisconnect else actions.onConnect,
        phase = when (state.connection) {
            ConnectionState.CONNECTING, ConnectionState.DISCONNECTING -> ButtonPhase.Busy
            else -> ButtonPhase.Idle
        },
    )

    // What a running tunnel gives; the rows tick once it is up.
    Spacer(Modifier.height(12.dp))
    // The four rows are ticked only in CONNECTED. Their trailing labels, 01 to 04, come from their
    // position in this list.
    val connected = state.connection == ConnectionState.CONNECTED
    listOf(R.string.step_channel, R.string.step_fastest, R.string.step_local, R.string.step_nolog)
        .forEachIndexed { i, res ->
            CheckRow(
                title = stringResource(res),
                trailing = "0${i + 1}",
                checked = connected,
                strike = false,
                faintUntilChecked = true,
            )
        }
}

/**
 * Exhaustive over ConnectionState, like the ring's progress above, so a new state needs a case in
 * both places.
 */
private fun statusRes(connection: ConnectionState): Int = when (connection) {
    ConnectionState.DISCONNECTED -> R.string.status_disconnected
    ConnectionState.CONNECTING -> R.string.status_connecting
    ConnectionState.CONNECTED -> R.string.status_connected
    ConnectionState.DISCONNECTING -> R.string.status_disconnecting
    ConnectionState.ERROR -> R.string.status_error
}

/** The subscription at a glance: its state, the days and the traffic left. */
@Composable
private fun SubscriptionCard(state: UiState, onOpenAccount: () -> Unit) {
    // The first locale of the current configuration, used to format the traffic amount.
    val locale = LocalConfiguration.current.locales[0]
    // Checked in order: no subscription, then a notice on a trial plan, then any notice, and
    // otherwise active. A notice without a subscription still reads signed out.
    val label = when {
        !state.hasSubscription -> R.string.card_signed_out
        state.notice != null && PlanCopy.isTrial(state.plan) -> R.string.card_trial_over
        state.notice != null -> R.string.card_stopped
        else -> R.string.card_active
    }
    // Held as a lambda so the same content can be drawn bare or inside a Tappable below.
    val body: @Composable () -> Unit = {
        LilacCard {
            Column {
                Text(stringResource(label), style = Type.Title, color = Palette.LilacInk)
                if (state.hasSubscription) {
                    // The days line needs a known expiry. daysLeft shows 0 once the expiry has
                    // passed.
                    state.expiresAtMillis?.let { expires ->
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.card_days_left, daysLeft(expires)), style = Type.Body, color = Palette.Ink)
                    }
                    // A negative count hides the traffic figure, while zero is still shown.
                    if (state.trafficRemaining >= 0) {
                        Spacer(Modifier.height(14.dp))
                        Text(trafficText(state.trafficRemaining, locale), style = Type.Display, color = Palette.Ink)
                        Text(stringResource(R.string.card_left), style = Type.Small, color = Palette.InkSoft)
                    }
                    if (state.trialPromoApplied) {
                        Spacer(Modifier.height(8.dp))
                        Text(stringResource(R.string.promo_applied), style = Type.Small, color = Palette.Check)
                    }
                }
            }
        }
    }
    // Without a subscription the card leads to the account page, where a code can be entered.
    if (state.hasSubscription) body() else Tappable(onClick = onOpenAccount, modifier = Modifier.fillMaxWidth()) { body() }
}

/** The free trial: its button, an optional promo code, and why the last attempt failed. */
@Composable
private fun TrialOffer(
    state: UiState,
    actions: UiActions,
    promoState: MutableState<String>,
    promoOpen: MutableState<Boolean>,
) {
    val clipboard = LocalClipboardManager.current
    Text(stringResource(R.string.trial_note), style = Type.Body, color = Palette.Ink)
    Spacer(Modifier.height(12.dp))
    // The busy phase follows state.trialBusy, not state.busy, so this button spins apart from a
    // purchase or an activation.
    FeedbackButton(
        text = stringResource(R.string.trial_cta),
        // A promo counts only while its field is open.
        onClick = { actions.onStartTrial(if (promoOpen.value) promoState.value else "") },
        phase = if (state.trialBusy) ButtonPhase.Busy else ButtonPhase.Idle,
    )
    // The reason the last trial attempt failed, worded by PlanCopy. Nothing shows while
    // trialFailure is null.
    state.trialFailure?.let { failure ->
        Spacer(Modifier.height(8.dp))
        Text(stringResource(PlanCopy.trialFailureRes(failure)), style = Type.Small, color = Palette.Danger)
    }
    Spacer(Modifier.height(8.dp))
    // Closing the field keeps its text in promoState. The text is left out of onStartTrial while
    // the field is closed and shows again when it reopens.
    Tappable(onClick = { promoOpen.value = !promoOpen.value }) {
        Text(
            stringResource(R.string.promo_toggle),
            style = Type.Small,
            color = Palette.LilacInk,
            modifier = Modifier.padding(vertical = 8.dp),
        )
    }
    if (promoOpen.value) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = promoState.value,
                onValueChange = { promoState.value = it },
                placeholder = { Text(stringResource(R.string.promo_hint)) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(10.dp))
            // Replaces the field with the trimmed clipboard text. When getText gives null, the
            // field stays as it was.
            Tappable(onClick = { clipboard.getText()?.text?.let { promoState.value = it.trim() } }) {
                Text(stringResource(R.string.promo_paste), style = Type.Small, color = Palette.LilacInk)
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.promo_trial_note), style = Type.Small, color = Palette.InkSoft)
    }
}

// ---- Plans ----

@Composable
private fun PlansPage(
    state: UiState,
    actions: UiActions,
    tabState: MutableIntState,
    planIndex: MutableIntState,
) {
    // Remembered for this tabState, so recompositions reuse one handler. The manual-entry link at
    // the bottom uses it.
    val toAccount = remember(tabState) { PlansPageSelectAccountTab(tabState) }
    val plans = state.plans
    PageHeader(stringResource(R.string.tab_plans), "02")
    // The order matters. The spinner and the retry button appear only while the list is empty, so
    // a reload or a failed refresh over plans already loaded keeps showing those plans.
    when {
        state.plansLoading && plans.isEmpty() ->
            Row(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalArrangement = Arrangement.Center) {
                CircularProgressIndicator(color = Palette.Ink)
            }
        state.plansFailed && plans.isEmpty() ->
            FeedbackButton(text = stringResource(R.string.plans_retry), onClick = actions.onRetryPlans, dark = false)
        plans.isEmpty() ->
            Text(stringResource(R.string.plans_empty), style = Type.Body, color = Palette.InkSoft)
        else -> {
            // The list can shrink under the wheel (a sold-out offer), so the index is kept inside it.
            val selected = planIndex.intValue.coerceIn(0, plans.lastIndex)
            val plan = plans[selected]
            // Rebuilt only when the plans list changes. The price animation below calls it with
            // each page index it draws.
            val priceItem = remember(plans) { PlansPagePriceItem(plans) }
            LilacCard {
                Column {
                    MonoLabel(stringResource(R.string.plans_card_label))
                    Spacer(Modifier.height(8.dp))
                    // Each label shows a plan's traffic in GB and its days. A pick stores the raw
                    // index, and the clamp above reads it back on the next composition.
                    WheelPicker(
                        items = plans.map { stringResource(R.string.plan_wheel_item, PlanCopy.trafficGb(it), it.durationDays) },
                        selectedIndex = selected,
                        onSelected = { planIndex.intValue = it },
                        visibleCount = 3,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            // A planId that PlanCopy knows gets its localized name. Otherwise the server's title
            // is shown.
            Text(
                PlanCopy.nameRes(plan.planId)?.let { stringResource(it) } ?: plan.title,
                style = Type.Title,
                color = Palette.Ink,
            )
            // Keyed on the clamped index, so turning the wheel animates the price from the old
            // page to the new one.
            AnimatedContent(targetState = selected, transitionSpec = PlansPageTransition, label = "price") { page ->
                priceItem(this, page)
            }
            // The two branches pass different numbers of arguments. When trafficPeriodDays is set,
            // summaryRes must give a string with three placeholders (GB, period days, duration
            // days); otherwise it must give one with two (GB, duration days).
            val summary = if (plan.trafficPeriodDays != null) {
                stringResource(PlanCopy.summaryRes(plan), PlanCopy.trafficGb(plan), plan.trafficPeriodDays, plan.durationDays)
            } else {
                stringResource(PlanCopy.summaryRes(plan), PlanCopy.trafficGb(plan), plan.durationDays)
            }
            Text(summary, style = Type.Body, color = Palette.InkSoft)
            // Seats appear only for a plan for which PlanCopy.seats gives a pair of seats left and
            // total seats.
            PlanCopy.seats(plan)?.let { (left, total) ->
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.plan_offer_note), style = Type.Small, color = Palette.LilacInk)
                Text(stringResource(R.string.plan_offer_seats, left, total), style = Type.Small, color = Palette.InkSoft)
            }
            Spacer(Modifier.height(16.dp))
            // A plan without a price cannot be bought yet.
            FeedbackButton(
                text = stringResource(if (plan.price != null) R.string.plan_buy else R.string.plans_soon),
                onClick = { actions.onBuy(plan.planId) },
                phase = if (state.busy) ButtonPhase.Busy else ButtonPhase.Idle,
                enabled = plan.price != null,
            )
        }
    }
    // The purchase line shows under whichever branch was drawn, even with an empty list. It turns
    // red only for a failed stage.
    purchaseRes(state.purchase)?.let { res ->
        Spacer(Modifier.height(12.dp))
        val failed = state.purchase is PurchaseCoordinator.Stage.Failed
        Text(stringResource(res), style = Type.Small, color = if (failed) Palette.Danger else Palette.Ink)
    }
    Spacer(Modifier.height(12.dp))
    LinkRow(stringResource(R.string.manual_entry), onClick = toAccount)
}

/** The message for a purchase stage; null while nothing is under way. */
private fun purchaseRes(stage: PurchaseCoordinator.Stage): Int? = when (stage) {
    // Exhaustive over the stages. Both payment-waiting stages share one message, and a failure
    // gets PlanCopy's wording for its reason.
    PurchaseCoordinator.Stage.Idle -> null
    is PurchaseCoordinator.Stage.AwaitingPayment, PurchaseCoordinator.Stage.WaitingForPayment -> R.string.purchase_awaiting
    PurchaseCoordinator.Stage.Redeeming -> R.string.purchase_redeeming
    PurchaseCoordinator.Stage.Ready -> R.string.purchase_ready
    is PurchaseCoordinator.Stage.Failed -> PlanCopy.purchaseFailureRes(stage.reason)
}

// ---- Lines ----

@Composable
private fun LinesPage(state: UiState, actions: UiActions) {
    val connected = state.connection == ConnectionState.CONNECTED
    PageHeader(stringResource(R.string.tab_lines), "03")
    // With no lines, the current-line card, the delay list and the retest button are skipped, but
    // the site checks below still show.
    if (state.lines.isEmpty()) {
        Text(stringResource(R.string.lines_empty), style = Type.Body, color = Palette.InkSoft)
    } else {
        // The selected tag, or the first line when nothing is selected or the selected tag is not
        // among the lines. For lines nl and de with selectedLine null, nl is shown and ticked.
        val current = state.lines.firstOrNull { it.tag == state.selectedLine } ?: state.lines.first()
        LilacCard {
            Column {
                MonoLabel(stringResource(R.string.lines_card_label))
                Spacer(Modifier.height(8.dp))
                // Line compares by value, so the title animates only when the tag or the auto flag
                // changes.
                AnimatedContent(targetState = current, transitionSpec = LinesPageTransition, label = "line") { line ->
                    Text(lineTitle(line), style = Type.Display, color = Palette.Ink)
                }
                if (connected) {
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.lines_reconnect_note), style = Type.Small, color = Palette.LilacInk)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The trailing text of each row is the measured delay in ms when lineDelays has the row's
        // tag. After a test, a missing tag reads as a timeout. Before any test, it is blank.
        state.lines.forEach { line ->
            val delay = state.lineDelays[line.tag]
            // Rows are ticked by comparing tags with current, so the fallback line is ticked when
            // no valid line is selected. A tap hands the row's tag to onSelectLine.
            CheckRow(
                title = lineTitle(line),
                trailing = when {
                    delay != null -> stringResource(R.string.delay_ms, delay)
                    state.delayTested -> stringResource(R.string.delay_timeout)
                    else -> ""
                },
                checked = line.tag == current.tag,
                strike = false,
                subtitle = if (line.auto) stringResource(R.string.line_auto_sub) else null,
                onClick = { actions.onSelectLine(line.tag) },
            )
        }
        // Enabled only while connected.
        Spacer(Modifier.height(16.dp))
        // Delays are measured by the running engine only.
        FeedbackButton(
            text = stringResource(R.string.delay_retest),
            onClick = actions.onTestLatency,
            phase = if (state.delayTesting) ButtonPhase.Busy else ButtonPhase.Idle,
            dark = false,
            enabled = connected,
        )
    }

    // Site checks through the running line.
    Spacer(Modifier.height(28.dp))
    Text(stringResource(R.string.check_title), style = Type.Title, color = Palette.Ink)
    Spacer(Modifier.height(4.dp))
    Text(stringResource(if (connected) R.string.check_note else R.string.check_need_connect), style = Type.Small, color = Palette.InkSoft)
    // partition puts domestic targets first and the rest second. Overseas targets are drawn first,
    // and the local heading appears only when there is a domestic target.
    val (local, overseas) = SiteTargets.ALL.partition { it.domestic }
    Spacer(Modifier.height(14.dp))
    MonoLabel(stringResource(R.string.check_overseas), color = Palette.InkSoft)
    // Each row looks up its result by target id. A row with no result shows an ellipsis while
    // checks run.
    overseas.forEach { CheckTargetRow(it, state.checkResults[it.id], state.checksRunning) }
    if (local.isNotEmpty()) {
        Spacer(Modifier.height(14.dp))
        MonoLabel(stringResource(R.string.check_local), color = Palette.InkSoft)
        local.forEach { CheckTargetRow(it, state.checkResults[it.id], state.checksRunning) }
    }
    // SiteTargets.isLineDown decides from all the results together whether the line-failure text
    // shows.
    if (SiteTargets.isLineDown(state.checkResults)) {
        Spacer(Modifier.height(10.dp))
        Text(stringResource(R.string.check_failed_line), style = Type.Body, color = Palette.Danger)
    }
    Spacer(Modifier.height(16.dp))
    // Like the retest button, the site checks need the CONNECTED state.
    FeedbackButton(
        text = stringResource(R.string.check_start),
        onClick = actions.onRunChecks,
        phase = if (state.checksRunning) ButtonPhase.Busy else ButtonPhase.Idle,
        enabled = connected,
    )
}

/** A line's name: the "auto" wording for a group that picks its fastest member, else its tag. */
@Composable
private fun lineTitle(line: LineSelector.Line): String =
    if (line.auto) stringResource(R.string.line_auto) else line.tag

/** One site check: the target, and its verdict once a result is in. */
@Composable
private fun CheckTargetRow(target: SiteTarget, result: ProbeResult?, running: Boolean) {
    // The target with the exit id gets a fixed localized title. Every other target shows its own
    // name.
    val title = if (target.id == SiteTargets.EXIT_ID) stringResource(R.string.check_exit) else target.name
    // With no result yet, the text is an ellipsis while checks run and blank otherwise. An OK
    // result shows the exit country when it has one, and otherwise the time in ms.
    val trailing = if (result == null) {
        if (running) "…" else ""
    } else when (result.verdict) {
        ProbeVerdict.OK -> result.exitCountry ?: stringResource(R.string.delay_ms, result.millis.toInt())
        ProbeVerdict.RESTRICTED -> stringResource(R.string.check_restricted)
        ProbeVerdict.FAILED -> stringResource(R.string.check_failed)
    }
    // Only RESTRICTED and FAILED get a subtitle. A failure names the phase it stopped at (LOCAL,
    // TLS or HTTP), and any other phase gives none.
    val subtitle = when {
        result == null -> null
        result.verdict == ProbeVerdict.RESTRICTED -> stringResource(R.string.check_restricted_sub)
        result.verdict != ProbeVerdict.FAILED -> null
        result.failedAt == ProbePhase.LOCAL -> stringResource(R.string.check_failed_local)
        result.failedAt == ProbePhase.TLS -> stringResource(R.string.check_failed_tls)
        result.failedAt == ProbePhase.HTTP -> stringResource(R.string.check_failed_http)
        else -> null
    }
    // Ticked only for OK. Any other verdict turns the trailing text red.
    CheckRow(
        title = title,
        trailing = trailing,
        checked = result?.verdict == ProbeVerdict.OK,
        strike = false,
        subtitle = subtitle,
        trailingColor = if (result != null && result.verdict != ProbeVerdict.OK) Palette.Danger else Palette.InkSoft,
    )
}

// ---- Account ----

@Composable
private fun AccountPage(
    state: UiState,
    actions: UiActions,
    language: AppLanguage,
    codeState: MutableState<String>,
    submittedState: MutableState<Boolean>,
    advancedOpen: MutableState<Boolean>,
    revealedCode: MutableState<String>,
) {
    val locale = LocalConfiguration.current.locales[0]
    // The header's trailing tag is the build's version name with a v in front.
    PageHeader(stringResource(R.string.tab_account), "v${BuildConfig.VERSION_NAME}")
    if (BuildConfig.TEST_BUILD) {
        MonoLabel(stringResource(R.string.acc_test_build), color = Palette.Danger)
        Spacer(Modifier.height(12.dp))
    }

    // Status.
    MonoLabel(stringResource(R.string.acc_status), color = Palette.InkSoft)
    Spacer(Modifier.height(6.dp))
    // Any notice makes the account read inactive, even with a subscription. Otherwise a trial plan
    // reads as an active trial.
    val status = when {
        !state.hasSubscription || state.notice != null -> R.string.acc_inactive
        PlanCopy.isTrial(state.plan) -> R.string.acc_trial_active
        else -> R.string.acc_active
    }
    Text(stringResource(status), style = Type.Title, color = Palette.Ink)
    if (state.hasSubscription) {
        // Expiry and traffic show only with a subscription. expiryDate chooses between the two
        // date patterns taken from resources.
        state.expiresAtMillis?.let { expires ->
            Text(
                stringResource(
                    R.string.acc_expires,
                    expiryDate(expires, stringResource(R.string.date_pattern_today), stringResource(R.string.date_pattern_full), locale),
                ),
                style = Type.Body,
                color = Palette.InkSoft,
            )
        }
        if (state.trafficRemaining >= 0) {
            Row(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(stringResource(R.string.acc_traffic), style = Type.Body, color = Palette.InkSoft)
                Text(trafficText(state.trafficRemaining, locale), style = Type.Body, color = Palette.Ink)
            }
        }
    }

    // Activation code entry.
    Spacer(Modifier.height(24.dp))
    Text(stringResource(R.string.manual_entry), style = Type.Title, color = Palette.Ink)
    Spacer(Modifier.height(8.dp))
    // Both handlers are remembered against their holders, and the activate handler is also rebuilt
    // when actions changes.
    val onCodeChange = remember(codeState) { AccountPageCodeChange(codeState) }
    val onActivate = remember(actions, submittedState, codeState) { AccountPageActivateClick(actions, submittedState, codeState) }
    OutlinedTextField(
        value = codeState.value,
        onValueChange = onCodeChange,
        placeholder = { Text(stringResource(R.string.manual_code_hint)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(10.dp))
    // Busy only while state.busy and this page submitted a code, so a purchase running from the
    // Plans tab leaves this button idle. A blank field disables it.
    FeedbackButton(
        text = stringResource(R.string.manual_activate),
        onClick = onActivate,
        phase = if (state.busy && submittedState.value) ButtonPhase.Busy else ButtonPhase.Idle,
        enabled = codeState.value.isNotBlank(),
    )
    // The outcome of a code this page submitted.
    if (submittedState.value && !state.busy) {
        val stage = state.purchase
        // Only Ready and Failed give a message, and any other stage shows nothing. The text
        // appears only after this page submitted a code and once the work is no longer busy.
        val res = when (stage) {
            PurchaseCoordinator.Stage.Ready -> R.string.purchase_ready
            is PurchaseCoordinator.Stage.Failed -> PlanCopy.purchaseFailureRes(stage.reason)
            else -> null
        }
        res?.let {
            Spacer(Modifier.height(8.dp))
            Text(stringResource(it), style = Type.Small, color = if (stage is PurchaseCoordinator.Stage.Failed) Palette.Danger else Palette.Check)
        }
    }

    // Moving the code to another phone.
    if (state.hasCode) {
        Spacer(Modifier.height(24.dp))
        MovePhoneSection(actions, revealedCode)
    }

    // The invite card, loaded once the subscription makes it eligible.
    val eligible = InviteCard.eligible(state.hasSubscription, state.plan, state.notice, state.expiresAtMillis, System.currentTimeMillis())
    // eligible is computed on each composition from the current time. The effect restarts when
    // eligible changes and each time the Account page enters composition, so every visit to this
    // tab while eligible calls onLoadInvite again, while recompositions that stay eligible do not.
    LaunchedEffect(eligible) { if (eligible) actions.onLoadInvite() }
    // InviteCard.view folds eligibility and the load flags into one view. Hidden draws nothing.
    val view = InviteCard.view(eligible, state.invite, state.inviteLoading, state.inviteFailed, state.inviteUnavailable)
    if (view != InviteCard.View.Hidden) {
        Spacer(Modifier.height(24.dp))
        InviteSection(state, actions, view)
    }

    // Language.
    Spacer(Modifier.height(24.dp))
    MonoLabel(stringResource(R.string.acc_language), color = Palette.InkSoft)
    Spacer(Modifier.height(10.dp))
    // The picker gets the current language and reports a choice through actions.
    LanguagePicker(language, actions.onSelectLanguage)

    // Legal, support and the diagnostics export.
    Spacer(Modifier.height(16.dp))
    // Both legal links share onOpenLegal and are told apart by their LegalDoc.
    LegalLink(LegalDoc.TERMS, actions.onOpenLegal)
    LegalLink(LegalDoc.PRIVACY, actions.onOpenLegal)
    LinkRow(stringResource(R.string.acc_support), onClick = actions.onOpenSupport)
    LinkRow(stringResource(R.string.acc_export), onClick = actions.onExportLog)
    Spacer(Modifier.height(6.dp))
    Text(stringResource(R.string.acc_export_note), style = Type.Small, color = Palette.InkSoft)
    // The failure line shows under the export link while exportFailed is set.
    if (state.exportFailed) {
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.acc_export_failed), style = Type.Small, color = Palette.Danger)
    }

    // Advanced: importing a config by hand.
    Spacer(Modifier.height(16.dp))
    // The arrow turns 90 degrees while the section is open and turns back when it closes.
    val rotation = animateFloatAsState(if (advancedOpen.value) 90f else 0f, label = "advanced")
    // Keyed on the State object rather than its value, so one layer object serves the whole
    // animation.
    val rotationLayer = remember(rotation) { SectionToggleRotationLayer(rotation) }
    Tappable(onClick = { advancedOpen.value = !advancedOpen.value }, modifier = Modifier.fillMaxWidth(), pressed = 0.98f) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 18.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.acc_advanced), style = Type.Title, color = Palette.Ink)
            Text("›", style = Type.Title, color = Palette.InkSoft, modifier = Modifier.graphicsLayer(rotationLayer))
        }
    }
    // advancedOpen uses plain remember, so the section starts closed whenever the screen is
    // composed anew.
    if (advancedOpen.value) {
        Text(stringResource(R.string.import_advice), style = Type.Small, color = Palette.InkSoft)
        Spacer(Modifier.height(8.dp))
        // The field shows state.configText and sends each edit to onConfigChange, so the text
        // lives in UiState rather than in this screen.
        OutlinedTextField(
            value = state.configText,
            onValueChange = actions.onConfigChange,
            placeholder = { Text(stringResource(R.string.import_hint)) },
            minLines = 4,
            maxLines = 10,
            textStyle = Type.Mono,
            modifier = Modifier.fillMaxWidth(),
        )
        // A resource id for the last import error, shown while it is set.
        state.importErrorRes?.let {
            Spacer(Modifier.height(6.dp))
            Text(stringResource(it), style = Type.Small, color = Palette.Danger)
        }
        Spacer(Modifier.height(10.dp))
        // The apply button has no enabled condition, and any error comes back through
        // importErrorRes.
        FeedbackButton(text = stringResource(R.string.import_apply), onClick = actions.onApplyConfig)
    }
}

/** Shows the stored code on request, to copy it over to a new phone. */
@Composable
private fun MovePhoneSection(actions: UiActions, revealedCode: MutableState<String>) {
    val clipboard = LocalClipboardManager.current
    // Local to this section. copied resets on a new reveal and is lost when the section leaves
    // composition.
    var copied by remember { mutableStateOf(false) }
    Text(stringResource(R.string.move_title), style = Type.Title, color = Palette.Ink)
    Spacer(Modifier.height(4.dp))
    Text(stringResource(R.string.move_note), style = Type.Small, color = Palette.InkSoft)
    Spacer(Modifier.height(8.dp))
    // Keyed on the code text, so revealing or hiding animates between the link and the code.
    AnimatedContent(targetState = revealedCode.value, transitionSpec = MovePhoneSectionTransition, label = "move") { code ->
        if (code.isEmpty()) {
            // A null from onRevealCode becomes empty, so the link stays in place.
            LinkRow(stringResource(R.string.move_show), onClick = {
                copied = false
                revealedCode.value = actions.onRevealCode().orEmpty()
            })
        } else {
            Column {
                MonoLabel(stringResource(R.string.move_code_label), color = Palette.InkSoft)
                Spacer(Modifier.height(4.dp))
                Text(code, style = Type.Title, color = Palette.Ink)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Copies exactly the code shown. The label reads copied until the next reveal
                    // or until the section leaves composition.
                    FeedbackButton(
                        text = stringResource(if (copied) R.string.move_copied else R.string.move_copy),
                        onClick = {
                            clipboard.setText(AnnotatedString(code))
                            copied = true
                        },
                        modifier = Modifier.weight(1f),
                        dark = false,
                    )
                    // Clearing the holder hides the code and brings the link back.
                    FeedbackButton(
                        text = stringResource(R.string.move_hide),
                        onClick = { revealedCode.value = "" },
                        modifier = Modifier.weight(1f),
                        dark = false,
                    )
                }
            }
        }
    }
}

/** The invite card in its loading, failed or ready state. */
@Composable
private fun InviteSection(state: UiState, actions: UiActions, view: InviteCard.View) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Local to this card, so it starts false each time the card enters composition.
    var copied by remember { mutableStateOf(false) }
    LilacCard {
        Column {
            Text(stringResource(R.string.invite_title), style = Type.Title, color = Palette.Ink)
            Spacer(Modifier.height(8.dp))
            val info = state.invite
            // Ready needs loaded invite info. Ready without info falls through, like the loading
            // state, to the loading text.
            when {
                view == InviteCard.View.Ready && info != null -> {
                    Text(stringResource(R.string.invite_rule), style = Type.Small, color = Palette.Ink)
                    Spacer(Modifier.height(12.dp))
                    MonoLabel(stringResource(R.string.invite_code_label))
                    Text(info.code, style = Type.Title, color = Palette.Ink)
                    Spacer(Modifier.height(12.dp))
                    // Resolved here, during composition, because stringResource is composable and
                    // cannot be called inside the click handler.
                    val shareText = stringResource(R.string.invite_share_text, info.link)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        FeedbackButton(
                            text = stringResource(R.string.invite_share),
                            onClick = {
                                val send = Intent(Intent.ACTION_SEND).apply {
                                    // A plain-text ACTION_SEND lets the chooser offer any app that
                                    // accepts shared text.
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, shareText)
                                }
                                // The localized context is not an Activity, so the chooser gets
                                // its own task.
                                context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            },
                            modifier = Modifier.weight(1f),
                        )
                        FeedbackButton(
                            text = stringResource(if (copied) R.string.invite_copied else R.string.invite_copy),
                            onClick = {
                                clipboard.setText(AnnotatedString(info.code))
                                copied = true
                            },
                            modifier = Modifier.weight(1f),
                            dark = false,
                        )
                    }
                }
                // Tapping the failure text calls onLoadInvite again.
                view == InviteCard.View.Failed ->
                    Tappable(onClick = actions.onLoadInvite) {
                        Text(stringResource(R.string.invite_failed), style = Type.Small, color = Palette.Danger)
                    }
                else -> Text(stringResource(R.string.invite_loading), style = Type.Small, color = Palette.InkSoft)
            }
        }
    }
}

// ---- helpers ----

/** A ruled row with an arrow, like [LegalLink], for an action. */
@Composable
private fun LinkRow(text: String, onClick: () -> Unit) {
    // The whole row, text and rule together, is one tap target.
    Tappable(onClick = onClick, modifier = Modifier.fillMaxWidth(), pressed = 0.98f) {
        Column {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 18.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(text, style = Type.Title, color = Palette.Ink, modifier = Modifier.weight(1f))
                Text("→", style = Type.Title, color = Palette.InkSoft)
            }
            // A 1 dp hairline under each row draws the rule.
            Spacer(Modifier.fillMaxWidth().height(1.dp).background(Palette.Hairline))
        }
    }
}

/** Whole days until [expiresAtMillis], a started day counting as one; never below zero. */
private fun daysLeft(expiresAtMillis: Long): Int =
    ((expiresAtMillis - System.currentTimeMillis() + DAY_MS - 1) / DAY_MS).coerceAtLeast(0L).toInt()

/** A byte count as "12 GB"-style text, its unit from [TrafficText]. */
@Composable
private fun trafficText(bytes: Long, locale: Locale): String {
    // TrafficText picks the scale and the number. The GB scale uses the GB string and any other
    // scale uses the MB one.
    val amount = TrafficText.amount(bytes, locale)
    val res = if (amount.scale == TrafficText.Scale.GB) R.string.traffic_gb else R.string.traffic_mb
    return stringResource(res, amount.number)
}

/** The expiry date: the time when it falls on today, the full date otherwise. */
private fun expiryDate(millis: Long, todayPattern: String, fullPattern: String, locale: Locale): String {
    // Calendar.getInstance uses the device's default time zone, so "today" means the same calendar
    // day on this device.
    val day = Calendar.getInstance().apply { timeInMillis = millis }
    val now = Calendar.getInstance()
    // Same year and same day of year: an expiry later today uses the today pattern, while one
    // tomorrow or in another year uses the full pattern.
    val today = day.get(Calendar.YEAR) == now.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    // A new SimpleDateFormat is built on each call with the configuration locale, and both
    // patterns come from resources.
    return SimpleDateFormat(if (today) todayPattern else fullPattern, locale).format(Date(millis))
}
