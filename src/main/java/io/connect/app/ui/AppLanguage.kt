package io.connect.app.ui

/** Interface language choice. */
enum class AppLanguage { AUTO, ZH, RU }
