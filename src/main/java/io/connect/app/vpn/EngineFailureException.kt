package io.connect.app.vpn

/** Сбой движка туннеля. */
class EngineFailureException(message: String) : Exception(message)
