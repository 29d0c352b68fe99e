/*
 * A small strict JSON reader and writer (RFC 8259). parse reads exactly one value surrounded by
 * optional whitespace and throws JsonParseException on anything else. serialize writes compact
 * text with no whitespace; parsing that text gives back an equal JsonValue.
 */
package io.connect.app.core

/**
 * Reads and writes [JsonValue] trees. Object keys keep their order; a key repeated in one object
 * keeps its first position and its last value.
 */
object MiniJson {

    /**
     * Checks the JSON number grammar: an optional minus, then either a lone 0 or digits not
     * starting with 0, an optional fraction with at least one digit, and an optional exponent. So
     * 1. and .5 and +1 fail, while in 01 only the 0 matches and the 1 after it then fails as
     * unexpected text.
     */
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")

    @Throws(JsonParseException::class)
    fun parse(text: String): JsonValue {
        val reader = Reader(text)
        reader.skipWhitespace()
        val value = reader.readValue()
        reader.skipWhitespace()
        // Anything left after the value and its trailing whitespace is an error. For the text 1 2
        // the reader stops at offset 2, short of length 3, and throws naming offset 2. An empty or
        // all-whitespace text already fails in readValue.
        if (reader.pos != text.length) reader.fail("unexpected text after the value")
        return value
    }

    /**
     * No whitespace goes between tokens, and numbers are written from their raw text, so
     * serialize(parse(t)) keeps each number as t wrote it: 4.2e1 stays 4.2e1.
     */
    fun serialize(value: JsonValue): String = StringBuilder().also { write(it, value) }.toString()

    private fun write(out: StringBuilder, value: JsonValue) {
        // The when covers every JsonValue case, so a new case does not compile here until it gets
        // a branch.
        when (value) {
            is JsonValue.Obj -> {
                out.append('{')
                var first = true
                for ((key, item) in value.entries) {
                    // The comma goes before every entry but the first, so an empty object gives {}
                    // and a single entry gets no comma.
                    if (!first) out.append(',')
                    first = false
                    writeString(out, key)
                    out.append(':')
                    write(out, item)
                }
                out.append('}')
            }
            is JsonValue.Arr -> {
                out.append('[')
                value.items.forEachIndexed { i, item ->
                    if (i > 0) out.append(',')
                    write(out, item)
                }
                out.append(']')
            }
            is JsonValue.Str -> writeString(out, value.value)
            is JsonValue.Num -> out.append(value.raw)
            is JsonValue.Bool -> out.append(value.value)
            JsonValue.Null -> out.append("null")
        }
    }

    /** Quotes [s], escaping the quote, the backslash and every control character. */
    private fun writeString(out: StringBuilder, s: String) {
        out.append('"')
        for (ch in s) {
            when (ch) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else -> if (ch < ' ') out.append("\\u").append(ch.code.toString(16).padStart(4, '0')) else out.append(ch)
            }
        }
        out.append('"')
    }

    /**
     * Holds one cursor, pos, over the text. Each read method expects pos on the first character of
     * its value and leaves it just past the value's end. fail reports the current pos, so callers
     * step pos back before failing so that the offset names the offending character.
     */
    private class Reader(private val text: String) {
        var pos = 0

        fun fail(what: String): Nothing = throw JsonParseException("$what at offset $pos")

        fun skipWhitespace() {
            // Only JSON's four whitespace characters are skipped. A form feed or a non-breaking
            // space stays in place and then fails as an unexpected character.
            while (pos < text.length && text[pos].let { it == ' ' || it == '\t' || it == '\n' || it == '\r' }) pos++
        }

        fun readValue(): JsonValue {
            // Dispatches on the first character alone. literal then checks the whole word, so tru
            // fails as an invalid literal.
            if (pos >= text.length) fail("unexpected end of input")
            return when (val ch = text[pos]) {
                '{' -> readObject()
                '[' -> readArray()
                '"' -> JsonValue.Str(readString())
                't' -> literal("true", JsonValue.Bool(true))
                'f' -> literal("false", JsonValue.Bool(false))
                'n' -> literal("null", JsonValue.Null)
                else -> if (ch == '-' || ch in '0'..'9') readNumber() else fail("unexpected character '$ch'")
            }
        }

        private fun literal(word: String, value: JsonValue): JsonValue {
            if (!text.startsWith(word, pos)) fail("invalid literal")
            pos += word.length
            return value
        }

        private fun readNumber(): JsonValue {
            val match = NUMBER.matchAt(text, pos) ?: fail("invalid number")
            // matchAt anchors the regex at pos, and range.last is inclusive, so pos lands on the
            // first character after the number.
            pos = match.range.last + 1
            return JsonValue.Num(match.value)
        }

        private fun readObject(): JsonValue {
            pos++ // '{'
            val entries = LinkedHashMap<String, JsonValue>()
            skipWhitespace()
            // An empty object returns here. Otherwise the loop below requires a quoted key.
            if (pos < text.length && text[pos] == '}') {
                pos++
                return JsonValue.Obj(entries)
            }
            while (true) {
                skipWhitespace()
                // A trailing comma, as in {"a":1,}, goes round the loop again and fails here,
                // because the next character is } and not a quote.
                if (pos >= text.length || text[pos] != '"') fail("expected a key")
                val key = readString()
                skipWhitespace()
                if (pos >= text.length || text[pos] != ':') fail("expected ':'")
                pos++
                skipWhitespace()
                // Assigning into the LinkedHashMap keeps a repeated key at its first position with
                // its last value.
                entries[key] = readValue()
                skipWhitespace()
                if (pos >= text.length) fail("unterminated object")
                // pos moves past the separator before it is checked. The else branch steps back so
                // that the error offset points at the wrong character itself.
                when (text[pos++]) {
                    ',' -> continue
                    '}' -> return JsonValue.Obj(entries)
                    else -> { pos--; fail("expected ',' or '}'") }
                }
            }
        }

        private fun readArray(): JsonValue {
            pos++ // '['
            val items = ArrayList<JsonValue>()
            skipWhitespace()
            if (pos < text.length && text[pos] == ']') {
                pos++
                return JsonValue.Arr(items)
            }
            while (true) {
                skipWhitespace()
                // A trailing comma, as in [1,], fails inside readValue, which finds ] where a
                // value must start.
                items.add(readValue())
                skipWhitespace()
                if (pos >= text.length) fail("unterminated array")
                when (text[pos++]) {
                    ',' -> continue
                    ']' -> return JsonValue.Arr(items)
                    else -> { pos--; fail("expected ',' or ']'") }
                }
            }
        }

        private fun readString(): String {
            pos++ // opening quote
            val out = StringBuilder()
            while (true) {
                if (pos >= text.length) fail("unterminated string")
                val ch = text[pos++]
                when {
                    ch == '"' -> return out.toString()
                    // A raw control character is not allowed inside a string. pos steps back so
                    // the offset names it.
                    ch < ' ' -> { pos--; fail("control character in string") }
                    ch != '\\' -> out.append(ch)
                    // A backslash as the last character of the text leaves no escape to read.
                    pos >= text.length -> fail("unterminated string")
                    else -> when (val esc = text[pos++]) {
                        '"', '\\', '/' -> out.append(esc)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        // A surrogate pair arrives as two escapes and joins up in the builder.
                        'u' -> {
                            // When fewer than four characters remain, hex is empty and fails the
                            // same length check that a non-hex digit fails.
                            val hex = if (pos + 4 <= text.length) text.substring(pos, pos + 4) else ""
                            val code = hex.takeIf { it.length == 4 && it.all { c -> c in "0123456789abcdefABCDEF" } }
                                ?.toInt(16) ?: fail("invalid \\u escape")
                            // Four hex digits give 0 to 65535, which always fits in one Char. A
                            // lone surrogate escape is kept as it is.
                            out.append(code.toChar())
                            pos += 4
                        }
                        else -> { pos--; fail("invalid escape '\\$esc'") }
                    }
                }
            }
        }
    }
}
