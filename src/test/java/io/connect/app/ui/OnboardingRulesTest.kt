/*
 * Checks OnboardingStore and LanguageStore directly against the connect_ui preferences under
 * Robolectric, without any UI.
 */
package io.connect.app.ui

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.connect.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class OnboardingRulesTest {

    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun acceptedVersionDecidesFullFlowReconsentOrDone() {
        val current = OnboardingStore.CURRENT_LEGAL_VERSION
        val prefs = app.getSharedPreferences("connect_ui", Context.MODE_PRIVATE)
        // accepted version -> (done, re-consent only)
        for ((version, expected) in listOf(0 to (false to false), current - 1 to (false to true), current to (true to false))) {
            // commit writes synchronously, so the store's reads right after see the new value.
            prefs.edit().putInt("accepted_legal_version", version).commit()
            assertEquals("v$version", expected, OnboardingStore.isDone(app) to OnboardingStore.needsReconsentOnly(app))
        }
    }

    @Test
    @Config(qualifiers = "zh")
    fun autoFollowsAChineseSystemAndAnUnknownSavedChoiceReadsAsAuto() {
        fun next(lang: AppLanguage) = LanguageStore.localized(app, lang).getString(R.string.onboarding_next)
        assertEquals(next(AppLanguage.ZH), next(AppLanguage.AUTO))
        // An explicit RU on a Chinese system resolves the same as AUTO on an English one, so AUTO
        // with a non-Chinese system lands where RU does.
        assertEquals(LanguageStore.resolve(AppLanguage.RU, "zh"), LanguageStore.resolve(AppLanguage.AUTO, "en"))
        app.getSharedPreferences("connect_ui", Context.MODE_PRIVATE).edit().putString("language", "FR").commit()
        // FR is not an AppLanguage value, so the saved value reads back as AUTO.
        assertEquals(AppLanguage.AUTO, LanguageStore.load(app))
        LanguageStore.save(app, AppLanguage.RU)
        // After RU is saved, wrap yields Russian strings even though the system is Chinese.
        assertEquals(next(AppLanguage.RU), LanguageStore.wrap(app).getString(R.string.onboarding_next))
    }
}
