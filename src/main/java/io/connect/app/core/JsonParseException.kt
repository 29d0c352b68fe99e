package io.connect.app.core

/** Text that [MiniJson.parse] cannot read as one JSON value; the message names the offset. */
class JsonParseException(message: String) : Exception(message)
