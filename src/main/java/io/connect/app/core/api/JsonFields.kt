/*
 * Provides typed getters over a parsed JSON object. str and num throw ApiError.Malformed on a
 * missing or wrongly typed field, while the other three return null or false instead.
 */
package io.connect.app.core.api

import io.connect.app.core.JsonValue

// 取值助手：统一把"缺字段/类型不符"转成 ApiError.Malformed。

internal fun Map<String, JsonValue>.str(key: String): String =
    (this[key] as? JsonValue.Str)?.value ?: throw ApiError.Malformed("字段 $key 不是字符串")

internal fun Map<String, JsonValue>.strOrNull(key: String): String? =
    (this[key] as? JsonValue.Str)?.value

internal fun Map<String, JsonValue>.boolOrFalse(key: String): Boolean =
    (this[key] as? JsonValue.Bool)?.value ?: false

/**
 * The raw number text is parsed as an Int, so 5.0 or a value outside the Int range gives null.
 */
internal fun Map<String, JsonValue>.intOrNull(key: String): Int? =
    (this[key] as? JsonValue.Num)?.raw?.toIntOrNull()

internal fun Map<String, JsonValue>.num(key: String): Double =
    (this[key] as? JsonValue.Num)?.raw?.toDoubleOrNull()
        ?: throw ApiError.Malformed("字段 $key 不是数字")
