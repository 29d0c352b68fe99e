package io.connect.app.vpn

/** Движок туннеля недоступен. */
class EngineUnavailableException(message: String) : Exception(message)
