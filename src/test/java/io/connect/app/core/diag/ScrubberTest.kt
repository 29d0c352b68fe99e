/*
 * Checks what Scrubber.clean hides: whole hosts given node masks, terminal colour codes, UUIDs,
 * long codes and tokens.
 */
package io.connect.app.core.diag

import org.junit.Assert.assertEquals
import org.junit.Test

/** What the log and the export hide. */
class ScrubberTest {
    @Test
    fun nodeMasksReplaceOnlyWholeHostsWithTheirLabelTakenLiterally() {
        val masks = Scrubber.nodeMasks(mapOf("10.0.0.1" to "de\$1", "node.example" to "nl"))
        assertEquals(
            "dial <node:de\$1>:443 via <node:nl>; 10.0.0.12 sub.node.example.org x10.0.0.1 10a0b0c1",
            Scrubber.clean("dial 10.0.0.1:443 via node.example; 10.0.0.12 sub.node.example.org x10.0.0.1 10a0b0c1", masks),
        )
    }

    @Test
    fun colourCodesGoFirstThenUuidsLongCodesAndTokensAreRedacted() {
        // The colour code splits the token, and it is removed before redaction. The 20-character
        // code is redacted, but the 19-character one is kept.
        val splitToken = "a".repeat(20) + "\u001B[31m" + "b".repeat(12)
        assertEquals(
            "id <redacted> code <redacted> short ABCDEFGHIJ012345678 token <redacted> end",
            Scrubber.clean(
                "\u001B[1mid 123e4567-e89b-12d3-a456-426614174000 code ABCDEFGHIJ0123456789 short ABCDEFGHIJ012345678 token $splitToken end",
            ),
        )
    }
}
