/*
 * Runs MainActivity under Robolectric and checks the onboarding screens by their visible text, as
 * a user would. Strings are fetched through LanguageStore.localized in a named language, so each
 * assertion matches the language the app should show rather than the device's. The accepted legal
 * version and the language choice live in the connect_ui preferences, which carry over between
 * launches inside one test. Two tests seed an older accepted version there before launching.
 */
package io.connect.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.connect.app.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** First run, re-consent and the legal reader, driven through MainActivity as a user would. */
@RunWith(AndroidJUnit4::class)
class OnboardingFlowTest {
    /**
     * An empty rule starts no activity itself; it finds the Compose content of activities launched
     * through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Context = ApplicationProvider.getApplicationContext()

    private fun text(lang: AppLanguage, id: Int) = LanguageStore.localized(app, lang).getString(id)

    private fun shows(lang: AppLanguage, id: Int) = rule.onNodeWithText(text(lang, id)).assertExists()

    private fun click(lang: AppLanguage, id: Int) = rule.onNodeWithText(text(lang, id)).performClick()

    /**
     * Consent boxes can sit below the visible area, so each is scrolled to before the tap. Their
     * labels are looked up in Russian.
     */
    private fun tick(id: Int) = rule.onNodeWithText(text(AppLanguage.RU, id)).performScrollTo().performClick()

    /**
     * Waiting for idle lets the first composition finish before any node is searched.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { rule.waitForIdle() }

    /** The connect screen's tab bar names its tabs (tab_*) for accessibility. */
    private fun mainScreenShows() = rule.onNodeWithContentDescription(text(AppLanguage.RU, R.string.tab_account)).assertExists()

    /** A user who accepted the legal version before this build's. */
    private fun acceptedOlderVersion() = app.getSharedPreferences("connect_ui", Context.MODE_PRIVATE).edit()
        .putInt("accepted_legal_version", OnboardingStore.CURRENT_LEGAL_VERSION - 1).commit()

    @Test
    fun firstRunWalksLanguageConsentAndIsSkippedOnRelaunch() {
        val ru = AppLanguage.RU
        val zh = AppLanguage.ZH
        val first = launch()
        shows(ru, R.string.onboarding_next)
        // Picking Chinese re-renders the same page at once.
        click(ru, R.string.lang_zh)
        shows(zh, R.string.onboarding_next)
        first.close()
        // A relaunch keeps the Chinese choice and, since consent was not given, starts onboarding
        // again.
        val second = launch()
        shows(zh, R.string.onboarding_tagline)
        click(zh, R.string.lang_ru)
        click(ru, R.string.onboarding_next)
        shows(ru, R.string.onboarding_permissions_title)
        click(ru, R.string.onboarding_next)
        // The system's prompt, answered "deny": onboarding goes on either way.
        second.onActivity {
            // Robolectric shows no system dialog. Its shadow records the request, and the test
            // answers it by calling onRequestPermissionsResult itself.
            val asked = shadowOf(it).lastRequestedPermission
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        // Idling after the denied result lets the agreement page compose.
        rule.waitForIdle()
        shows(ru, R.string.onboarding_agreement_title)
        shows(ru, R.string.onboarding_agree).assertIsNotEnabled()
        tick(R.string.consent_terms)
        // One ticked box is not enough: Agree is enabled only once both boxes are ticked.
        shows(ru, R.string.onboarding_agree).assertIsNotEnabled()
        tick(R.string.consent_privacy)
        shows(ru, R.string.onboarding_agree).assertIsEnabled().performClick()
        mainScreenShows()
        second.close()
        // A third launch after agreeing goes straight to the main screen, with no onboarding page.
        launch()
        mainScreenShows()
        rule.onNodeWithText(text(ru, R.string.onboarding_next)).assertDoesNotExist()
    }

    @Test
    fun olderLegalVersionShowsOnlyTheUpdatedAgreement() {
        // An accepted version one behind current means re-consent only: the update page, with no
        // Next and its own agree button.
        acceptedOlderVersion()
        launch()
        val ru = AppLanguage.RU
        shows(ru, R.string.onboarding_update_title)
        shows(ru, R.string.onboarding_update_sub)
        rule.onNodeWithText(text(ru, R.string.onboarding_next)).assertDoesNotExist()
        shows(ru, R.string.onboarding_agree_update).assertIsNotEnabled()
        tick(R.string.consent_terms)
        tick(R.string.consent_privacy)
        click(ru, R.string.onboarding_agree_update)
        mainScreenShows()
    }

    @Test
    fun legalLinkOpensTheDocumentAndBackOrArrowClosesIt() {
        acceptedOlderVersion()
        launch()
        // TERMS is closed with the system Back and PRIVACY with the on-screen arrow, pairing each
        // document with one way out.
        val closers = listOf({ Espresso.pressBack() }, { rule.onNodeWithText("←").performClick() })
        for ((doc, close) in listOf(LegalDoc.TERMS, LegalDoc.PRIVACY).zip(closers)) {
            // The reader must show the document's first "## " heading. first throws if the raw
            // file has none, and useLines closes the stream.
            val heading = app.resources.openRawResource(doc.raw).bufferedReader()
                .useLines { lines -> lines.first { it.startsWith("## ") }.removePrefix("## ") }
            click(AppLanguage.RU, doc.titleRes)
            rule.onNodeWithText(heading).assertExists()
            close()
            rule.waitForIdle()
            rule.onNodeWithText(heading).assertDoesNotExist()
            // Closing the reader returns to the update agreement, not past it.
            shows(AppLanguage.RU, R.string.onboarding_update_title)
        }
    }
}
