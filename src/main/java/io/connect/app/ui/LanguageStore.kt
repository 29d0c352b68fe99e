/*
 * Stores the chosen app language in private shared preferences and builds contexts whose resources
 * follow it. load and save read and write the enum name. resolve turns a choice into a Locale, and
 * localized joins it with the system language to build a configuration context. wrap is the one
 * call that reads the saved choice and applies it.
 */
package io.connect.app.ui

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

/**
 * Persists the user's app-language choice and applies it to a [Context].
 */
object LanguageStore {
    private const val PREFS = "connect_ui"
    private const val KEY = "language"

    fun load(context: Context): AppLanguage =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)?.let { name -> AppLanguage.entries.find { it.name == name } }
            ?: AppLanguage.AUTO

    fun save(context: Context, language: AppLanguage) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, language.name).apply()
    }

    /** The concrete [Locale] for a choice. [AppLanguage.AUTO] picks Chinese for a Chinese system language, otherwise Russian. */
    fun resolve(language: AppLanguage, systemLanguage: String): Locale = when (language) {
        AppLanguage.RU -> Locale("ru")
        AppLanguage.ZH -> Locale("zh")
        AppLanguage.AUTO -> if (systemLanguage == "zh") Locale("zh") else Locale("ru")
    }

    /** A [Context] whose resources use [language]. */
    fun localized(base: Context, language: AppLanguage): Context {
        // The system's first locale is used instead of the base context's, so an override already
        // applied to the base does not change what AUTO picks.
        val systemLanguage = Resources.getSystem()
            .configuration.locales[0].language
        val locale = resolve(language, systemLanguage)
        // The base configuration is copied so its other settings carry over and the base context
        // itself is left unchanged.
        val overrides = Configuration(base.resources.configuration).apply { setLocale(locale) }
        return base.createConfigurationContext(overrides)
    }

    /** Wraps the base context with the saved language applied. */
    fun wrap(base: Context): Context = localized(base, load(base))
}
