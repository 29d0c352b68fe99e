/*
 * Checks the connect screen through MainActivity, using ScreenTest's helpers for launching,
 * tapping and waiting. Configs reach the app either saved through ConfigStore before launch or
 * typed into the import field. The chosen line is read back from the saved JSON with LineSelector.
 * Tunnel starts and stops show up as service intents recorded by Robolectric, and tests call
 * system.deliverServiceIntents before waiting for the status to change. One test measures real
 * text layouts to catch labels that wrap onto a second line.
 */
package io.connect.app.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.connect.app.BuildConfig
import io.connect.app.R
import io.connect.app.config.ConfigStore
import io.connect.app.config.LineSelector
import io.connect.app.core.heartbeat.Enforcement
import io.connect.app.purchase.AndroidPurchaseStore
import io.connect.app.vpn.ConnectVpnService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The connect screen's local jobs, driven through MainActivity and the real ConnectViewModel. The
 * control plane is unreachable here, so every server call fails as a network error.
 */
@RunWith(AndroidJUnit4::class)
class ScreenJobsTest : ScreenTest() {
    /** Lines "auto" (a urltest group), "de" (stored choice) and "nl", all on loopback. */
    private val config = """{"outbounds":[""" +
        """{"type":"selector","tag":"proxy","outbounds":["auto","de","nl"],"default":"de"},""" +
        """{"type":"urltest","tag":"auto","outbounds":["de","nl"]},""" +
        """{"type":"vless","tag":"de","server":"127.0.0.1","server_port":9},""" +
        """{"type":"vless","tag":"nl","server":"127.0.0.1","server_port":9},""" +
        """{"type":"direct","tag":"direct"}]}"""

    /**
     * Strings in a fixed language, independent of what the app currently shows.
     */
    private fun ru(id: Int) = LanguageStore.localized(app, AppLanguage.RU).getString(id)

    private fun zh(id: Int) = LanguageStore.localized(app, AppLanguage.ZH).getString(id)

    /**
     * Each call drains Robolectric's queue of started services, so a later call sees only the
     * starts made since.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    /**
     * A start names ConnectVpnService and carries no action; a stop carries the STOP action, as
     * the line test shows.
     */
    private fun assertTunnelStart(intent: Intent) {
        assertEquals(ConnectVpnService::class.java.name, intent.component?.className)
        assertNull(intent.action)
    }

    @Test
    fun advancedImportShowsEachErrorThenSavesAValidConfigWhoseLinesShow() {
        launch()
        tab(R.string.tab_account)
        tap(ru(R.string.acc_advanced))
        // field finds the input by what it shows, so typed tracks that value: the hint while the
        // field is empty, else the last text.
        var typed = ru(R.string.import_hint)
        for ((text, error) in listOf(
            "" to R.string.import_error_empty,
            "not json" to R.string.import_error_not_json,
            """{"inbounds":[]}""" to R.string.import_error_missing_outbounds,
        )) {
            field(typed).performScrollTo().performTextReplacement(text)
            // An empty replacement shows the hint again, so the next lookup must use the hint.
            typed = text.ifEmpty { ru(R.string.import_hint) }
            tap(ru(R.string.import_apply))
            rule.onNodeWithText(ru(error)).assertExists()
            // Each bad input shows its error, saves nothing and starts no service.
            assertNull(ConfigStore(app).load())
            assertEquals(emptyList<Intent>(), startedServices())
        }
        // Padding around the JSON is trimmed, so the stored value equals config exactly.
        field(typed).performTextReplacement("  $config\n")
        tap(ru(R.string.import_apply))
        assertEquals(config, ConfigStore(app).load())
        rule.onNodeWithText(ru(R.string.import_error_missing_outbounds)).assertDoesNotExist()
        // A valid import starts the tunnel exactly once.
        assertTunnelStart(startedServices().single())
        tab(R.string.tab_lines)
        // The urltest group auto is listed under its localized label.
        rule.onNodeWithText(ru(R.string.line_auto)).assertExists()
        // The current line stands on the card and in its row; the others only in their rows.
        rule.onAllNodesWithText("de").assertCountEquals(2)
        rule.onAllNodesWithText("nl").assertCountEquals(1)
    }

    @Test
    fun tappingALineSavesItAndRestartsARunningTunnel() {
        ConfigStore(app).save(config)
        launch()
        tab(R.string.tab_lines)
        // With the tunnel off, choosing nl only saves the choice and starts no service.
        tap("nl")
        assertEquals("nl", LineSelector.selected(ConfigStore(app).load()!!))
        rule.onAllNodesWithText("nl").assertCountEquals(2)
        assertEquals(emptyList<Intent>(), startedServices())

        tab(R.string.tab_connect)
        tap(ru(R.string.connect))
        // The connect tap's service intent has to be delivered before the status can turn to
        // connected.
        system.deliverServiceIntents()
        until { shown(ru(R.string.status_connected)) }
        tab(R.string.tab_lines)
        tap("de")
        assertEquals("de", LineSelector.selected(ConfigStore(app).load()!!))
        // Changing the line while connected first sends only a stop. The new start appears once
        // the main looper has advanced by up to 800 ms.
        assertEquals(listOf("io.connect.app.action.STOP"), startedServices().map { it.action })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertTunnelStart(startedServices().single())

        tab(R.string.tab_connect)
        tap(ru(R.string.disconnect))
        system.deliverServiceIntents()
        until { shown(ru(R.string.status_disconnected)) }
    }

    /** How many lines the text of the node that [node] finds is laid out in. */
    private fun lines(node: SemanticsNodeInteraction): Int {
        val layouts = mutableListOf<TextLayoutResult>()
        // The action fills the list through its callback, and single requires exactly one layout
        // for the node.
        node.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().lineCount
    }

    /** On a phone's width with real text measuring, each tab label and button label takes one line. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w393dp-h851dp-xhdpi")
    fun languagePickerSwitchesTheWholeScreenBetweenRussianAndChinese() {
        launch()
        tab(R.string.tab_account)
        val tabs = listOf(R.string.tab_connect, R.string.tab_plans, R.string.tab_lines, R.string.tab_account)
        for ((pick, text) in listOf(R.string.lang_zh to ::zh, R.string.lang_ru to ::ru)) {
            // Each pick is tapped by its label in the language being chosen.
            tap(text(pick))
            // Every tab label, and the activate button below, must lay out on one line in both
            // languages. The tab's own text doubles as the assertion message.
            tabs.forEach { assertEquals(text(it), 1, lines(rule.onNodeWithContentDescription(text(it)))) }
            assertEquals(1, lines(rule.onNodeWithText(text(R.string.manual_activate))))
            // The language section header is shown in upper case.
            rule.onNodeWithText(text(R.string.acc_language).uppercase()).assertExists()
            rule.onNodeWithText(text(R.string.acc_support)).assertExists()
        }
        // After switching back, the Chinese support label is gone.
        rule.onNodeWithText(zh(R.string.acc_support)).assertDoesNotExist()
    }

    @Test
    fun supportOpensTheSupportChannel() {
        val scenario = launch()
        tab(R.string.tab_account)
        tap(ru(R.string.acc_support))
        scenario.onActivity {
            // The tap starts a view activity on the configured support URL.
            val opened = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(Uri.parse(BuildConfig.SUPPORT_CHANNEL_URL), opened.data)
        }
    }

    @Test
    fun aStoredNoticeShowsItsTextAndItsWaysOutToAccountAndPlans() {
        // REVOKED is saved before launch, so the notice shows on the first composition.
        AndroidPurchaseStore(app).saveNotice(Enforcement.REVOKED.name)
        launch()
        rule.onNodeWithText(ru(R.string.notice_revoked)).assertExists()
        // No code is stored: re-activating leads to the account page, which takes one.
        tap(ru(R.string.cta_reactivate))
        rule.onNodeWithText(ru(R.string.manual_entry)).assertExists()
        tab(R.string.tab_connect)
        tap(ru(R.string.cta_choose_plan))
        // Choosing a plan leads to the plans tab, and the notice is no longer shown there.
        rule.onNodeWithText(ru(R.string.tab_plans)).assertExists()
        rule.onNodeWithText(ru(R.string.notice_revoked)).assertDoesNotExist()
    }

    @Test
    fun withChineseChosenTheServiceSpeaksChinese() {
        launch()
        tab(R.string.tab_account)
        tap(ru(R.string.lang_zh))
        rule.onNodeWithContentDescription(zh(R.string.tab_connect)).performClick()
        // In Chinese the Connect tab and button share one word.
        val connect = rule.onNode(hasText(zh(R.string.connect)) and !hasContentDescription(zh(R.string.tab_connect)))
        // With no config stored, connect reports the empty-import error in Chinese.
        connect.performClick()
        system.deliverServiceIntents()
        until { shown(zh(R.string.import_error_empty)) }

        // Once a config exists, the same button connects.
        ConfigStore(app).save(config)
        connect.performScrollTo().performClick()
        system.deliverServiceIntents()
        until { shown(zh(R.string.status_connected)) }
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        // The service's single notification and its channel name both use the chosen Chinese
        // strings.
        val posted = shadowOf(notifications).allNotifications.single()
        assertEquals(zh(R.string.notification_text_connected), posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(zh(R.string.notification_channel_name), notifications.notificationChannels.single().name)
        tap(zh(R.string.disconnect))
        system.deliverServiceIntents()
        until { shown(zh(R.string.status_disconnected)) }
    }
}
