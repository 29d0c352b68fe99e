package io.connect.app.ui

/** Phases of an action button. */
enum class ButtonPhase { Idle, Busy, Done }
