/*
 * Checks which texts pass as plain versions, how Versions.compare orders any pair of texts, and
 * two ReleaseKeys rules: a test key is added only inside a sandbox, and parsing rejects a whole
 * text over one bad line.
 */
package bg.market.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under choosing a core: versions, and which release keys a till trusts. */
class RulesTest {

    @Test
    void onlyDecimalNumbersJoinedByDotsArePlainVersions() {
        assertTrue(Versions.isPlain("1.4.2"));
        assertTrue(Versions.isPlain("7"));
        // The last entry's first digit is outside ASCII, which the [0-9] pattern does not match.
        for (String notPlain : List.of("..", "1..2", "1.5.0-rc1", "", "../1.4", "1.4.", "\uFF11.2")) {
            assertFalse(Versions.isPlain(notPlain), notPlain);
        }
    }

    @Test
    void versionsCompareNumberByNumberWhateverVersionTxtHolds() {
        // 10 is compared as a number, so it is newer than 9, although the text "1.10" sorts before
        // "1.9".
        assertTrue(Versions.compare("1.10", "1.9") > 0);
        assertTrue(Versions.compare("1.9", "1.10") < 0);
        assertEquals(0, Versions.compare("1.4", "1.4.0"));
        assertEquals(0, Versions.compare("1.04", "1.4"));
        // A 23-digit part is longer, so it is larger, and nothing overflows.
        assertTrue(Versions.compare("2", "99999999999999999999999.1") < 0);
        // The part "0-rc1" counts by its leading digit 0, so 1.5.1 is newer.
        assertTrue(Versions.compare("1.5.1", "1.5.0-rc1") > 0);
        // The first part on the right has no digits and counts as 0, so 1 beats it.
        assertTrue(Versions.compare("1.0", "not a version at all..") > 0);
        // The empty text's single part counts as 0, which equals the 0 on the left; then 1 beats
        // the missing part.
        assertTrue(Versions.compare("0.1", "") > 0);
    }

    @Test
    void theTestKeyIsAddedOnlyOnASandboxWithAKey(@TempDir Path root) throws Exception {
        List<String> compiled = ReleaseKeys.compiled();
        Files.writeString(root.resolve(ReleaseKeys.TEST_KEY), "KEY\n");
        // Without the sandbox marker, the very same list is returned.
        assertSame(compiled, ReleaseKeys.withTestKey(compiled, root, ReleaseKeys.TEST_KEY));

        Files.createFile(root.resolve(ReleaseKeys.SANDBOX_MARKER));
        // With the marker, the key file's trimmed line is appended after the compiled key.
        assertEquals(List.of(ReleaseKeys.PRIMARY, "KEY"), ReleaseKeys.withTestKey(compiled, root, ReleaseKeys.TEST_KEY));

        Files.writeString(root.resolve(ReleaseKeys.TEST_KEY), " \n");
        assertSame(compiled, ReleaseKeys.withTestKey(compiled, root, ReleaseKeys.TEST_KEY));
    }

    @Test
    void parseRefusesALineThatIsNotAKey() {
        String text = "# release keys\r\n\r\n" + ReleaseKeys.PRIMARY + "\n";
        assertEquals(List.of(ReleaseKeys.PRIMARY), ReleaseKeys.parse(text));
        // A line parse does not accept as a key makes the whole text throw, not just that line.
        assertThrows(IllegalArgumentException.class, () -> ReleaseKeys.parse(text + "MCowBQYDK2VwAyEA\n"));
    }
}
