/*
 * Checks pasted text in a fixed order and returns the first failure as a typed result: blank
 * input, then unparseable or non-object JSON, then a missing, mistyped or empty outbounds array.
 */
package io.connect.app.config

import io.connect.app.core.JsonParseException
import io.connect.app.core.JsonValue
import io.connect.app.core.MiniJson

/**
 * Validates pasted config text: it must be a JSON object with a non-empty
 * `outbounds` array. On success the trimmed text is returned for the caller to adopt.
 */
object ConfigImporter {

    sealed interface ImportError {
        data object NotJson : ImportError
        data object MissingOutbounds : ImportError
        data object Empty : ImportError
    }

    sealed interface Result {
        data class Ok(val normalized: String) : Result
        data class Fail(val error: ImportError) : Result
    }

    fun validate(text: String): Result {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return Result.Fail(ImportError.Empty)
        val root = try {
            MiniJson.parse(trimmed)
        } catch (e: JsonParseException) {
            return Result.Fail(ImportError.NotJson)
        }
        // Valid JSON that is an array or a scalar, such as [1], still parses but is reported as
        // NotJson.
        if (root !is JsonValue.Obj) return Result.Fail(ImportError.NotJson)
        // An outbounds key holding a non-array, such as {"outbounds": {}}, fails the safe cast and
        // counts as missing.
        val outbounds = root.entries["outbounds"] as? JsonValue.Arr
            ?: return Result.Fail(ImportError.MissingOutbounds)
        if (outbounds.items.isEmpty()) return Result.Fail(ImportError.MissingOutbounds)
        return Result.Ok(trimmed)
    }
}
