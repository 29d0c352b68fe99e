/*
 * Checks MiniJson parsing and serializing, both by a full round trip and by a list of malformed
 * inputs that must each raise JsonParseException.
 */
package io.connect.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class MiniJsonTest {

    @Test
    fun roundTripKeepsOrderNumbersEscapesAndLastDuplicate() {
        val text = """ { "d" : 1, "b" : [0, -0.5e+10, 4.2E1, true, false, null, {}, [ ]],
            "s" : "q\"\\\/\b\f\n\r\t\u00e9\ud83d\ude00\u0001", "d" : 2 } """
        val compact = """{"d":2,"b":[0,-0.5e+10,4.2E1,true,false,null,{},[]],"s":"q\"\\/\b\f\n\r\té😀\u0001"}"""
        val value = MiniJson.parse(text)
        assertEquals(JsonValue.Str("q\"\\/\b\u000C\n\r\té😀\u0001"), (value as JsonValue.Obj).entries["s"])
        assertEquals(compact, MiniJson.serialize(value))
        assertEquals(value, MiniJson.parse(compact))
    }

    @Test
    fun malformedTextIsRefused() {
        // Among these: leading zeros, a trailing dot, a leading plus, a raw tab inside a string,
        // and content after a complete value.
        val bad = listOf(
            "", "  ", "{", "[1,]", "{\"a\":1,}", "{\"a\" 1}", "{a:1}", "{\"a\":1 \"b\":2}", "01", "1.", "-", "+1",
            ".5", "tru", "nul", "'x'", "\"open", "\"bad \\x\"", "\"\\u12G4\"", "\"tab\there\"", "1 2",
        )
        for (text in bad) {
            try {
                MiniJson.parse(text)
                fail("parsed: ${text.take(20)}")
            } catch (_: JsonParseException) {
            }
        }
    }
}
