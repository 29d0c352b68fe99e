/*
 * Runs a three-step first-run flow (welcome with language choice, a permissions notice, then two
 * consent checkboxes) above one shared action button. Onboarding alone holds the saveable step
 * counter and both consent flags. It passes them down as plain values plus change callbacks, so
 * every step composable stays stateless. The button's label and enabled state come from the
 * current step. Step 0 advances on its own. Step 1 hands control to the caller's notification
 * request and advances only when that request reports completion. The last step calls onFinish.
 * LegalLink rows report the chosen document to the caller, and LegalScreen reads that document's
 * raw resource and styles it line by line.
 */
package io.connect.app.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.connect.app.R

/** First-run walkthrough: greet → permissions → terms. Terms doubles as the update-consent screen. */
@Composable
fun Onboarding(
    language: AppLanguage,
    onSelectLanguage: (AppLanguage) -> Unit,
    onRequestNotifications: (onDone: () -> Unit) -> Unit,
    onOpenLegal: (LegalDoc) -> Unit,
    onFinish: () -> Unit,
    // When true only the agreement step is shown, with the update wording.
    updateOnly: Boolean = false,
) {
    // Update re-acceptance starts directly at the terms step.
    val initialStep = if (updateOnly) LAST_STEP else 0
    // rememberSaveable keeps the step across rotation and process recreation; initialStep only
    // seeds the first composition, so a later change to updateOnly does not move an already saved
    // step.
    var step by rememberSaveable { mutableIntStateOf(initialStep) }
    // Both consents start unchecked and are saved the same way, so a rotation on the agreement
    // step keeps the user's ticks.
    var termsAccepted by rememberSaveable { mutableStateOf(false) }
    var privacyAccepted by rememberSaveable { mutableStateOf(false) }

    // Back steps to the previous step; at the first step it falls through to the system.
    // In update mode initialStep is 2, so step > 2 never holds and back is never intercepted; in
    // the normal flow back goes 2 → 1 → 0, and at 0 the system takes it.
    BackHandler(enabled = step > initialStep) { step -= 1 }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Palette.Paper)
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 22.dp, vertical = 16.dp),
    ) {
        // Update mode hides the progress strip, and the spacer matches the strip's height (12 top
        // + 3 bar + 8 bottom = 23dp), so the step title starts at the same place in both modes.
        if (updateOnly) Spacer(Modifier.height(23.dp)) else StepDots(step = step, total = 3)
        // Steps slide in from below and out upward.
        AnimatedContent(
            targetState = step,
            modifier = Modifier.weight(1f),
            transitionSpec = { slideInVertically { it } togetherWith slideOutVertically { -it } },
            label = "onboarding",
        ) { target ->
            // The body of each step scrolls independently of the CTA so it is
            // never clipped on a small window.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // The content lambda switches on target, not step, so the outgoing page keeps
                // drawing its old step while it slides away; any value from 2 up lands on the
                // agreement step.
                when (target) {
                    0 -> WelcomeStep(language, onSelectLanguage)
                    1 -> PermissionsStep()
                    else -> AgreementStep(onOpenLegal, updateOnly, termsAccepted, { termsAccepted = it }, privacyAccepted, { privacyAccepted = it })
                }
            }
        }
        // Before step 2 the gate is open whatever the consents say; from step 2 on, the button's
        // enabled state depends only on canFinishAgreement over the two saved flags.
        val agreementGateOpen = step < LAST_STEP || canFinishAgreement(termsAccepted, privacyAccepted)
        // On the agreement step the CTA stays disabled until both consents are checked.
        FeedbackButton(
            text =
                stringResource(
                    when {
                        // Steps 0 and 1 share the "next" label; only step 2 distinguishes first
                        // acceptance from the update wording.
                        step < LAST_STEP -> R.string.onboarding_next
                        updateOnly -> R.string.onboarding_agree_update
                        else -> R.string.onboarding_agree
                    },
                ),
            enabled = agreementGateOpen,
            onClick = {
                when (step) {
                    // Step 0 advances at once, but step 1 advances only when the caller invokes
                    // onDone, so if it never does, the user stays on the permissions page.
                    0 -> step += 1
                    // Ask for the runtime permission, then continue to the terms.
                    1 -> onRequestNotifications { step += 1 }
                    else -> onFinish()
                }
            },
        )
    }
}

/**
 * Draws total equal-width bars, filling every bar whose index is at most step; at step 1 of 3 the
 * first two bars are ink and the third is hairline, and each bar animates its own colour change.
 */
@Composable
private fun StepDots(
    step: Int,
    total: Int,
) {
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(total) { i ->
            // Progress strip: segments up to the current step fill with ink.
            val c by animateColorAsState(if (i <= step) Palette.Ink else Palette.Hairline, label = "dot")
            Box(Modifier.weight(1f).height(3.dp).clip(CircleShape).background(c))
        }
    }
}

/**
 * Emits its children straight into the caller's scrolling Column, so these spacers stack
 * vertically there; the picker shows the passed language and reports a new choice upward without
 * storing it.
 */
@Composable
private fun WelcomeStep(
    language: AppLanguage,
    onSelectLanguage: (AppLanguage) -> Unit,
) {
    Spacer(Modifier.height(56.dp))
    Text(stringResource(R.string.app_name), style = Type.Display, color = Palette.Ink)
    Spacer(Modifier.height(10.dp))
    Text(stringResource(R.string.onboarding_tagline), style = Type.Title, color = Palette.InkSoft)
    Spacer(Modifier.height(44.dp))
    MonoLabel(stringResource(R.string.acc_language), color = Palette.InkSoft)
    Spacer(Modifier.height(10.dp))
    LanguagePicker(language, onSelectLanguage)
}

@Composable
private fun PermissionsStep() {
    Spacer(Modifier.height(56.dp))
    Text(stringResource(R.string.onboarding_permissions_title), style = Type.Display, color = Palette.Ink)
    Spacer(Modifier.height(28.dp))
    PermissionRow(R.string.onboarding_perm_network, R.string.onboarding_perm_network_sub)
    // The notification row appears only on API 33 and later, where posting notifications is a
    // runtime permission; on older versions only the network row is listed.
    if (Build.VERSION.SDK_INT >= 33) {
        PermissionRow(R.string.onboarding_perm_notify, R.string.onboarding_perm_notify_sub)
    }
    Spacer(Modifier.height(18.dp))
    Text(stringResource(R.string.onboarding_perm_none), style = Type.Small, color = Palette.InkSoft)
}

/** A permission line as a hairline-divided row — what it does. */
@Composable
private fun PermissionRow(
    @StringRes titleRes: Int,
    @StringRes subRes: Int,
) {
    Column {
        Column(Modifier.fillMaxWidth().padding(vertical = 16.dp)) {
            Text(stringResource(titleRes), style = Type.Title, color = Palette.Ink)
            Spacer(Modifier.height(4.dp))
            Text(stringResource(subRes), style = Type.Small, color = Palette.InkSoft)
        }
        // Each row ends with its own one-pixel hairline, so consecutive rows appear ruled apart.
        Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.Hairline))
    }
}

/**
 * Holds no state: checked values and change callbacks come from Onboarding, and updateOnly only
 * swaps the title and subtitle strings, while the links and checkboxes stay the same.
 */
@Composable
private fun AgreementStep(
    onOpenLegal: (LegalDoc) -> Unit,
    updateOnly: Boolean,
    termsAccepted: Boolean,
    onTermsChange: (Boolean) -> Unit,
    privacyAccepted: Boolean,
    onPrivacyChange: (Boolean) -> Unit,
) {
    Spacer(Modifier.height(56.dp))
    Text(
        stringResource(if (updateOnly) R.string.onboarding_update_title else R.string.onboarding_agreement_title),
        style = Type.Display,
        color = Palette.Ink,
    )
    Spacer(Modifier.height(14.dp))
    Text(
        stringResource(if (updateOnly) R.string.onboarding_update_sub else R.string.onboarding_agreement_sub),
        style = Type.Body,
        color = Palette.InkSoft,
    )
    Spacer(Modifier.height(20.dp))
    LegalLink(LegalDoc.TERMS, onOpenLegal)
    LegalLink(LegalDoc.PRIVACY, onOpenLegal)
    Spacer(Modifier.height(20.dp))
    // Each tick writes through its callback into Onboarding's saved flags, which in turn recompute
    // whether the action button is enabled.
    ConsentCheck(R.string.consent_terms, termsAccepted, onTermsChange)
    ConsentCheck(R.string.consent_privacy, privacyAccepted, onPrivacyChange)
}

@Composable
private fun ConsentCheck(
    @StringRes textRes: Int,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The haptic tick fires on every toggle, checking and unchecking alike, before the new value
    // is passed on.
    val haptics = rememberHaptics()
    val boxColor by animateColorAsState(if (checked) Palette.Ink else Palette.Surface, label = "consentBox")
    // The whole row toggles consent as a single checkbox.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = { haptics.tick(); onChange(it) })
            // Vertical padding brings the row to 48dp tall; the box itself is 24dp.
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fill animates between surface and ink while the ink border is always drawn, so the
        // unchecked box stays visible against the page.
        Box(
            Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(boxColor)
                .border(1.5.dp, Palette.Ink, RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Purely a glyph — the row's toggleable() already supplies the
            // role and checked state, so the mark opts out of semantics.
            if (checked) Text("✓", style = Type.Small, color = Color.White, modifier = Modifier.clearAndSetSemantics { })
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets long consent text wrap in the space beside the fixed 24dp box instead of
        // pushing the box aside.
        Text(stringResource(textRes), style = Type.Body, color = Palette.Ink, modifier = Modifier.weight(1f))
    }
}

/** A document row that opens the in-app legal reader. */
@Composable
fun LegalLink(
    doc: LegalDoc,
    onOpen: (LegalDoc) -> Unit,
) {
    // A ruled list item — title with an arrow, divided from the next.
    Tappable(onClick = { onOpen(doc) }, modifier = Modifier.fillMaxWidth(), pressed = 0.98f) {
        // The divider sits inside the tappable content, so the whole ruled row, line included, is
        // the tap target.
        Column {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 18.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(doc.titleRes), style = Type.Title, color = Palette.Ink)
                Text("→", style = Type.Title, color = Palette.InkSoft)
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.Hairline))
        }
    }
}

/** In-app language selector — three text options, edge-to-edge. */
@Composable
fun LanguagePicker(
    selected: AppLanguage,
    onSelect: (AppLanguage) -> Unit,
) {
    // The option list is fixed at three entries, and its order here sets their left-to-right order
    // in the control.
    val haptics = rememberHaptics()
    // A segmented control; the active option gets the surface background.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Palette.Hairline).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        listOf(
            AppLanguage.AUTO to R.string.lang_auto,
            AppLanguage.ZH to R.string.lang_zh,
            AppLanguage.RU to R.string.lang_ru,
        ).forEach { (lang, label) ->
            val active = lang == selected
            // Background and text colour animate separately, so switching options cross-fades the
            // old and new active segments.
            val bg by animateColorAsState(if (active) Palette.Surface else Palette.Hairline, label = "langBg")
            val fg by animateColorAsState(if (active) Palette.Ink else Palette.InkSoft, label = "langFg")
            Tappable(
                onClick = {
                    if (!active) {
                        // Tapping the option that is already selected gives no haptic and no
                        // callback; only a change of language is reported.
                        haptics.tick()
                        onSelect(lang)
                    }
                },
                modifier = Modifier.weight(1f),
            ) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(bg)
                        .padding(horizontal = 6.dp, vertical = 13.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // One line with an ellipsis keeps all three segments the same height even when
                    // a label is wider than its third of the row.
                    Text(
                        stringResource(label),
                        style = Type.Small,
                        color = fg,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** Index of the agreement step. */
private const val LAST_STEP = 2

/** The agreement step lets the user finish only once both consents are checked. */
private fun canFinishAgreement(termsAccepted: Boolean, privacyAccepted: Boolean): Boolean =
    termsAccepted && privacyAccepted

/** Moves the onboarding flow to [value]. */
internal fun setStep(step: MutableIntState, value: Int) {
    step.intValue = value
}

/** Stores the terms consent. */
internal fun setTermsAccepted(termsAccepted: MutableState<Boolean>, accepted: Boolean) {
    termsAccepted.value = accepted
}

/** Stores the privacy consent. */
internal fun setPrivacyAccepted(privacyAccepted: MutableState<Boolean>, accepted: Boolean) {
    privacyAccepted.value = accepted
}

/**
 * Full-screen in-app reader for a bundled legal document. Renders "# " and "## " headings,
 * blank lines and body text. Back (system or the close control) calls [onClose].
 */
@Composable
fun LegalScreen(
    doc: LegalDoc,
    onClose: () -> Unit,
) {
    // Always enabled, so while this screen is composed system back calls onClose instead of
    // passing back to the host.
    BackHandler(onBack = onClose)
    val context = LocalContext.current
    val lines =
        remember(doc, context) {
            // Keyed on doc and context, so the resource is read once per document rather than on
            // every recomposition; use closes the reader once all lines are in memory.
            context.resources.openRawResource(doc.raw).bufferedReader().use { it.readLines() }
        }
    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.Paper)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // The close arrow sits outside the scrolling column, so it stays on screen however far the
        // text is scrolled.
        Tappable(
            onClick = onClose,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        ) {
            Text("←", style = Type.Title, color = Palette.Ink)
        }
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .padding(bottom = 32.dp),
        ) {
            // Each line is classified by prefix: "# Terms" becomes display text "Terms", "## Data"
            // becomes a title "Data" with spacing above, and "#Terms" without the space falls
            // through to body text.
            lines.forEach { raw ->
                when {
                    raw.startsWith("# ") -> {
                        Text(raw.removePrefix("# "), style = Type.Display, color = Palette.Ink)
                        Spacer(Modifier.height(10.dp))
                    }
                    raw.startsWith("## ") -> {
                        Spacer(Modifier.height(18.dp))
                        Text(raw.removePrefix("## "), style = Type.Title, color = Palette.Ink)
                        Spacer(Modifier.height(6.dp))
                    }
                    // Blank and whitespace-only lines both become an 8dp gap rather than an empty
                    // text line.
                    raw.isBlank() -> Spacer(Modifier.height(8.dp))
                    else -> Text(raw, style = Type.Body, color = Palette.InkSoft)
                }
            }
        }
    }
}
