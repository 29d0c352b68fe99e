/*
 * The parsed form of a JSON document, as MiniJson reads and writes it. Every case compares by
 * value, so two trees built from the same text are equal. Numbers keep their source text, and
 * objects keep their keys in the order they were read or built.
 */
package io.connect.app.core

/**
 * One JSON value. [Obj] keeps its entries' order (a LinkedHashMap when parsed), [Num] keeps the
 * number's raw text so no precision is lost on a round trip.
 */
sealed class JsonValue {
    data class Obj(val entries: Map<String, JsonValue>) : JsonValue()
    data class Arr(val items: List<JsonValue>) : JsonValue()
    data class Str(val value: String) : JsonValue()

    /** A number as written, e.g. `1500`, `-0.5` or `4.2e1`. */
    data class Num(val raw: String) : JsonValue()
    data class Bool(val value: Boolean) : JsonValue()
    data object Null : JsonValue()
}
