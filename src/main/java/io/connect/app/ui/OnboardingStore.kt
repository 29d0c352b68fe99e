/*
 * Keeps the last accepted legal version in private shared preferences and compares it with the
 * build's current version. isDone decides whether onboarding is finished, needsReconsentOnly tells
 * returning users apart from fresh installs, and markDone records the current version once the
 * user accepts.
 */
package io.connect.app.ui

import android.content.Context

/** Onboarding-completion flag: which legal version the user accepted (0 = never accepted).
 *  Raising [CURRENT_LEGAL_VERSION] makes users who accepted an older version accept again. */
object OnboardingStore {
    /** The legal version this build asks the user to accept. */
    const val CURRENT_LEGAL_VERSION = 4
    private const val PREFS = "connect_ui"
    private const val KEY = "accepted_legal_version"

    /**
     * A missing key reads as 0, so a fresh install counts as never accepted.
     */
    private fun accepted(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY, 0)

    /**
     * With current version 4, stored 3 gives false and stored 4 or higher gives true.
     */
    fun isDone(context: Context): Boolean = accepted(context) >= CURRENT_LEGAL_VERSION

    /** True when the user already accepted an older legal version but not the current one.
     *  False for never-accepted installs and when current. */
    fun needsReconsentOnly(context: Context): Boolean = isReconsent(accepted(context))

    /**
     * apply updates the in-memory preferences at once, so a following isDone already returns true.
     */
    fun markDone(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY, CURRENT_LEGAL_VERSION).apply()
    }

    /** 0 means never accepted (the full flow); any version from 1 up to below the current one
     *  means re-consent only. */
    internal fun isReconsent(acceptedVersion: Int): Boolean = acceptedVersion >= 1 && acceptedVersion < CURRENT_LEGAL_VERSION
}
