package io.connect.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import controlplane.ControlPlaneServer
import io.connect.app.config.ConfigStore
import io.connect.app.ui.MainActivity
import io.connect.app.ui.OnboardingStore
import java.net.ServerSocket
import java.net.URI
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The README's start example, not a test (Surefire leaves it out unless named with -Dtest): starts
 * MainActivity under Robolectric with one line on a loopback port and the control plane's stand-in,
 * plays the system's part for the connect button and prints what the screen shows before and after.
 */
@RunWith(AndroidJUnit4::class)
class StartExample {

    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val system = SystemPart(app)
        // The control plane's stand-in answers on the loopback address the tests' settings name.
        ControlPlaneServer(URI(BuildConfig.CONTROL_PLANE_BASE_URL).port).use { _ -> ServerSocket(0).use { line ->
            OnboardingStore.markDone(app)
            ConfigStore(app).save(
                """{"outbounds":[{"type":"selector","tag":"proxy","outbounds":["home"],"default":"home"},""" +
                    """{"type":"shadowsocks","tag":"home","server":"127.0.0.1","server_port":${line.localPort},""" +
                    """"method":"aes-128-gcm","password":"example"},{"type":"direct","tag":"direct"}]}""",
            )
            ActivityScenario.launch(MainActivity::class.java).use {
                // The stand-in's answers (the update, the trial offer) arrive from the IO threads.
                system.awaitMain { compose.onAllNodesWithText(app.getString(R.string.trial_cta)).fetchSemanticsNodes().isNotEmpty() }
                println(compose.onRoot().printToString(maxDepth = 40))
                compose.onNodeWithText(app.getString(R.string.connect)).performScrollTo().performClick()
                system.deliverServiceIntents()
                system.awaitMain { compose.onAllNodesWithText(app.getString(R.string.status_connected)).fetchSemanticsNodes().isNotEmpty() }
                println(compose.onRoot().printToString(maxDepth = 40))
            }
        } }
    }
}
