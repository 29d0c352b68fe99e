package io.connect.app.vpn

/** Simple in-process connection state for the UI. */
enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, ERROR }
