package io.connect.app.ui

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.connect.app.SystemPart
import org.junit.After
import org.junit.Before
import org.junit.Rule

/**
 * What the connect screen's tests share: MainActivity launched after onboarding with the system's
 * part played, taps by text, and waiting for what other threads bring in.
 */
abstract class ScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    protected val app: Application get() = ApplicationProvider.getApplicationContext()

    protected lateinit var system: SystemPart

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun onboardedWithVpnConsent() {
        OnboardingStore.markDone(app)
        system = SystemPart(app)
    }

    @After fun closeActivities() = scenarios.forEach { it.close() }

    protected fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it; rule.waitForIdle() }

    /** A string in the default language (Russian, from res/values). */
    protected fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    protected fun tab(id: Int) {
        rule.onNodeWithContentDescription(text(id)).performClick()
        rule.waitForIdle()
    }

    protected fun tap(text: String) {
        rule.onNodeWithText(text).performScrollTo().performClick()
        rule.waitForIdle()
    }

    protected fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The text field that shows [shown]: its placeholder while empty, else what was typed. */
    protected fun field(shown: String) = rule.onNode(hasSetTextAction() and hasText(shown))

    /** Lets the main looper and Compose run until [done] holds (server calls run on IO threads). */
    protected fun until(done: () -> Boolean) = system.awaitMain {
        rule.waitForIdle()
        done()
    }
}
