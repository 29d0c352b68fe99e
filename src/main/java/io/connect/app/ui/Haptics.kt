/*
 * Wraps one View to give named haptic calls. Each call hands a single feedback constant to
 * performHapticFeedback and returns whether the view performed it.
 */
package io.connect.app.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View

/**
 * Holds no state besides the view, so one instance can serve every call made for that view.
 */
class Haptics(private val view: View) {
    /** A soft selection tick. */
    fun tick() = view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    /** A light tap. */
    fun press() = view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    /** A confirm pulse; a long-press pulse before API 30. */
    fun confirm(): Boolean = view.performHapticFeedback(
        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM else HapticFeedbackConstants.LONG_PRESS,
    )
    /** A reject pulse; a long-press pulse before API 30. */
    fun reject(): Boolean = view.performHapticFeedback(
        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.LONG_PRESS,
    )
}
