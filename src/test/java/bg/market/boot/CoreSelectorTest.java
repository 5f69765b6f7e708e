/*
 * Exercises CoreSelector.select on an app folder at version 1.0.0 and an overlay holding a signed
 * 1.1.0 release. Each case writes the pointer file, then checks the returned Choice: whether the
 * overlay was used, the version, the jar path, and the reason text. A pointer the selector rejects
 * leads to core-previous.txt's version or to the installed core, with the reason naming why.
 */
package bg.market.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Choosing between a signed update and the installed core. */
class CoreSelectorTest {

    @TempDir Path root;
    private Path app;
    private Path overlay;
    private Releases releases;

    @BeforeEach
    void installation() throws Exception {
        app = Files.createDirectories(root.resolve("app"));
        overlay = Files.createDirectories(root.resolve("updates"));
        // A byte order mark and CRLF around the version; later cases still expect the installed
        // version to read as 1.0.0.
        Files.writeString(app.resolve("version.txt"), "\uFEFF1.0.0\r\n");
        releases = new Releases();
        releases.release(overlay.resolve("1.1.0"), "1.1.0", Releases.STUB_CORE);
    }

    private CoreSelector.Choice select(String pointer) throws Exception {
        // Overwrites the pointer on each call, so the loop's cases share one overlay folder.
        Files.writeString(overlay.resolve(CoreSelector.POINTER), pointer);
        return CoreSelector.select(app, overlay, List.of(releases.publicKey()));
    }

    @Test
    void picksANewerSignedUpdateNamedInCoreTxt() throws Exception {
        // The trailing newline still names 1.1.0.
        CoreSelector.Choice choice = select("1.1.0\n");
        assertTrue(choice.overlay());
        assertEquals("1.1.0", choice.version());
        assertEquals(overlay.resolve("1.1.0").resolve(CoreSelector.CORE_JAR), choice.jar());
    }

    @Test
    void fallsBackToCorePreviousWhenCoreTxtsUpdateHasAProblem() throws Exception {
        Files.writeString(overlay.resolve(CoreSelector.PREVIOUS), "1.1.0");
        // No folder exists for 1.2.0, so the version in core-previous.txt is chosen and the reason
        // records the skip.
        CoreSelector.Choice choice = select("1.2.0");
        assertEquals("1.1.0", choice.version());
        assertTrue(choice.reason().contains("skipped 1.2.0: no signed manifest"), choice.reason());
    }

    @Test
    void givesTheInstalledCoreForAnUpdateThatMayNotRun() throws Exception {
        // A folder named 1.3.0 whose signed manifest says 1.4.0; the selector refuses this
        // mismatch.
        releases.release(overlay.resolve("1.3.0"), "1.4.0", Releases.STUB_CORE);
        releases.release(overlay.resolve("1.5.0"), "1.5.0", Releases.STUB_CORE);
        Files.writeString(overlay.resolve(CoreSelector.failedMarker("1.5.0")), "failed");
        releases.release(overlay.resolve("0.9"), "0.9", Releases.STUB_CORE);

        // Each pointer is paired with the end its reason must have; every case ends at the
        // installed jar and version 1.0.0.
        for (String[] pointerAndProblem : new String[][] {
            {"0.9", "the installation (1.0.0) is the same or newer"},
            {"1.5.0", "marked failed on this till"},
            {"..", "the pointer does not name a version"},
            {"1.3.0", "its manifest is for version 1.4.0"},
        }) {
            CoreSelector.Choice choice = select(pointerAndProblem[0]);
            assertFalse(choice.overlay(), pointerAndProblem[0]);
            assertEquals(app.resolve(CoreSelector.CORE_JAR), choice.jar());
            assertEquals("1.0.0", choice.version());
            assertTrue(choice.reason().endsWith(pointerAndProblem[1]), choice.reason());
        }
    }
}
