package io.connect.app.vpn

/** Абстракция поднятия туннеля. */
interface TunnelEngine {

    /** Поднимает туннель по конфигу [configJson]. */
    fun start(configJson: String)

    /** Гасит туннель. */
    fun stop()
}
