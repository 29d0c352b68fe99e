/*
 * Checks two config helpers against fixed JSON text. ConfigImporter.validate names one error for
 * pasted text or returns it trimmed. LineSelector lists, reads and moves the default of the
 * selector tagged "proxy". Both tests only read the shared config field.
 */
package io.connect.app.config

import io.connect.app.config.ConfigImporter.ImportError
import io.connect.app.config.ConfigImporter.Result
import io.connect.app.config.LineSelector.Line
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ConfigRulesTest {

    @Test
    fun importerNamesTheFirstFault() {
        // The expected errors show the checks: blank text is Empty; text that does not parse, or
        // whose top level is an array or a string, is NotJson; an object whose outbounds is
        // missing, not an array, or empty is MissingOutbounds.
        val cases = mapOf(
            " \n\t" to ImportError.Empty,
            "{\"outbounds\":[" to ImportError.NotJson,
            "[{\"outbounds\":[{}]}]" to ImportError.NotJson,
            "\"outbounds\"" to ImportError.NotJson,
            "{}" to ImportError.MissingOutbounds,
            "{\"outbounds\":{\"type\":\"direct\"}}" to ImportError.MissingOutbounds,
            "{\"outbounds\":[]}" to ImportError.MissingOutbounds,
        )
        for ((text, error) in cases) assertEquals(text, Result.Fail(error), ConfigImporter.validate(text))
        // Success returns the text without its surrounding whitespace, and an outbound with no
        // fields at all is accepted.
        assertEquals(Result.Ok("{\"outbounds\":[{}]}"), ConfigImporter.validate("\n {\"outbounds\":[{}]} \n"))
    }

    private val config = """{"log":{},"outbounds":[{"type":"selector","tag":"other","outbounds":["x"]},""" +
        """{"type":"selector","tag":"proxy","outbounds":["auto","de","nl"],"default":"nl","z":1},""" +
        """{"type":"urltest","tag":"auto","outbounds":["de","nl"]},{"type":"vless","tag":"de"}],"route":{}}"""

    @Test
    fun linesComeFromTheProxySelectorAndSelectChangesOnlyItsDefault() {
        // The order follows the proxy selector's outbounds list, and only "auto", the urltest's
        // tag, is marked auto.
        val lines = listOf(Line("auto", auto = true), Line("de"), Line("nl"))
        assertEquals(lines, LineSelector.lines(config))
        assertEquals("nl", LineSelector.selected(config))
        val moved = LineSelector.select(config, "de")
        assertEquals(config.replace("\"default\":\"nl\"", "\"default\":\"de\""), moved)
        assertEquals("de", LineSelector.selected(moved!!))
        assertEquals(lines, LineSelector.lines(moved))
        // select gives null for the current default, for a name outside the proxy list ("x"
        // belongs to "other") and for text that does not parse.
        assertNull(LineSelector.select(config, "nl"))
        assertNull(LineSelector.select(config, "x"))
        assertNull(LineSelector.select("{oops", "de"))
        assertEquals(emptyList<Line>(), LineSelector.lines("{oops"))
        val unset = config.replace(",\"default\":\"nl\"", "")
        assertNull(LineSelector.selected(unset))
        // A default naming no member reads as null, yet select on a config without a default adds
        // one.
        assertNull(LineSelector.selected(config.replace("\"default\":\"nl\"", "\"default\":\"x\"")))
        assertEquals("auto", LineSelector.selected(LineSelector.select(unset, "auto")!!))
    }
}
