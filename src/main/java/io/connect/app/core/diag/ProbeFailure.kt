package io.connect.app.core.diag

import java.io.IOException

/** An [IOException] tagged with the [phase] in which a probe failed. */
internal class ProbeFailure(val phase: ProbePhase, message: String, cause: Throwable? = null) :
    IOException(message, cause)
