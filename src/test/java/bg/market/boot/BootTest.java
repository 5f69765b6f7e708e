/*
 * Runs the boot end to end against a temporary installation: an app folder holding the stub core
 * jar as version 1.0.0, and an overlay folder where signed updates are written and named in the
 * pointer file. Each test writes an update whose ending.txt steers how the core behaves, calls
 * boot.run, and checks the exit code, the versions whose startup line was printed, and the attempt
 * counter and failed marker in the overlay. Standard output goes to a buffer that ran() reads. The
 * console, context class loader and system properties are put back after each test, so one run
 * cannot leak into the next.
 */
package bg.market.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The boot's jobs, run with the stand-in core as the installed core (version 1.0.0) and as signed
 * updates, each ending as its ending.txt says.
 */
class BootTest {

    /** The properties the boot, the stand-in core and these tests set. */
    private static final List<String> PROPERTIES = List.of("launcher.boot.protocol", "launcher.core.version",
            "launcher.core.jar", "launcher.core.overlay", "launcher.boot.attempts", Boot.STARTED_WELL,
            "launcher.mode", "launcher.controlPort", "launcher.supervised");

    /**
     * A fresh folder for each test, so release folders, counters and markers never carry from one
     * test to the next.
     */
    @TempDir Path root;
    private Path app;
    private Path overlay;
    private Releases releases;
    private Boot boot;
    /**
     * Holds everything every run printed during a test, so ran() returns the versions of all runs
     * in that test in order, not only the last.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final PrintStream console = System.out;
    /**
     * Saved so restore() can set it back if running a core replaces it.
     */
    private final ClassLoader context = Thread.currentThread().getContextClassLoader();

    @BeforeEach
    void installation() throws Exception {
        app = Files.createDirectories(root.resolve("app"));
        overlay = Files.createDirectories(root.resolve("data").resolve("agent").resolve("app"));
        // The installed core is version 1.0.0, so an update is chosen only when it is newer than
        // that.
        Files.copy(Releases.STUB_CORE, app.resolve(CoreSelector.CORE_JAR));
        Files.writeString(app.resolve("version.txt"), "1.0.0");
        releases = new Releases();
        // Only this test key is trusted; the developer's layout test passes false as the fourth
        // argument instead.
        boot = new Boot(app, overlay, List.of(releases.publicKey()), true, new Boot.BootLog(null));
        System.setOut(new PrintStream(output, true));
    }

    @AfterEach
    void restore() throws Exception {
        // Called first, while the captured output is still in place.
        boot.closeRunning();
        System.setOut(console);
        Thread.currentThread().setContextClassLoader(context);
        // Clears mode, control port and the rest, so one test's setting does not change the next
        // test's run.
        PROPERTIES.forEach(System::clearProperty);
    }

    /** A signed update of {@code jar}, named in core.txt, that ends as {@code ending} says. */
    private void update(String version, Path jar, String ending) throws Exception {
        Path dir = overlay.resolve(version);
        releases.release(dir, version, jar);
        // ending.txt is written after the manifest is signed and is not listed in it, so it can be
        // changed later without breaking the signature.
        Files.writeString(dir.resolve("ending.txt"), ending);
        // The pointer is written last, so it always names a folder that already holds the signed
        // release.
        Files.writeString(overlay.resolve(CoreSelector.POINTER), version);
    }

    /** The versions of the cores that ran, in order. */
    private List<String> ran() {
        // Each core prints its version after this prefix; a fallback run, for example, gives
        // [1.1.0, 1.0.0].
        String prefix = "[stand-in core] launcher.core.version=";
        return output.toString().lines().filter(line -> line.startsWith(prefix))
                .map(line -> line.substring(prefix.length())).toList();
    }

    private Path attempts(String version) {
        // A per-version counter whose text the tests read as a decimal count.
        return overlay.resolve("core-attempts-" + version + ".txt");
    }

    private void assertNothingCounted(String version) {
        assertFalse(Files.exists(attempts(version)));
        assertFalse(Files.exists(overlay.resolve(CoreSelector.failedMarker(version))));
    }

    @Test
    void anUpdateThatReturnsRunsInsteadOfTheInstalledCore() throws Throwable {
        update("1.1.0", Releases.STUB_CORE, "return");
        assertEquals(0, boot.run(new String[] {"--till", "3"}));
        assertEquals(List.of("1.1.0"), ran());
        assertTrue(output.toString().contains("launcher.core.overlay=true"));
        assertTrue(output.toString().contains("args=[--till, 3]"));
    }

    @Test
    void aRefusingUpdateGivesWayForThisStartAndARefusingInstalledCoreEndsTheBoot() throws Throwable {
        update("1.1.0", Releases.STUB_CORE, "refuse");
        assertEquals(0, boot.run(new String[0]));
        // The refused update gave way to the installed core in the same run, and a refusal counts
        // nothing against it.
        assertEquals(List.of("1.1.0", "1.0.0"), ran());
        assertNothingCounted("1.1.0");

        // With the installed core refusing as well, no core is left and run returns EXIT_REFUSED
        // instead of 0.
        Files.writeString(app.resolve("ending.txt"), "refuse");
        assertEquals(Boot.EXIT_REFUSED, boot.run(new String[0]));
    }

    @Test
    void anEnvironmentFailureEndsTheBootAndCountsNothing() throws Throwable {
        update("1.1.0", Releases.STUB_CORE, "environment");
        assertEquals(Boot.EXIT_ENVIRONMENT, boot.run(new String[0]));
        // Only the update ran: an environment failure ends the boot without trying the installed
        // core.
        assertEquals(List.of("1.1.0"), ran());
        assertNothingCounted("1.1.0");
    }

    @Test
    void anUpdateThatCannotBeLoadedIsMarkedFailedAtOnce() throws Throwable {
        Path empty = root.resolve("empty.jar");
        try (OutputStream jar = new JarOutputStream(Files.newOutputStream(empty))) {
            // a jar without the Launcher class
        }
        update("1.1.0", empty, "return");
        assertEquals(0, boot.run(new String[0]));
        // The installed core ran instead, and the failed marker was written at once, without
        // counting a start.
        assertEquals(List.of("1.0.0"), ran());
        assertTrue(Files.exists(overlay.resolve(CoreSelector.failedMarker("1.1.0"))));
        assertFalse(Files.exists(attempts("1.1.0")));

        // A marker that cannot be written (a link into a missing folder) still skips the update.
        update("1.2.0", empty, "return");
        // The marker's path is a link into a missing folder, so writing the marker fails.
        Files.createSymbolicLink(overlay.resolve(CoreSelector.failedMarker("1.2.0")), root.resolve("missing").resolve("x"));
        // The timeout makes a boot that keeps retrying the update fail the test; the installed
        // core must still run.
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> boot.run(new String[0])));
        assertEquals(List.of("1.0.0", "1.0.0"), ran());
    }

    @Test
    void aFailingUpdateIsMarkedFailedAfterItsAllowedStarts() throws Throwable {
        update("1.1.0", Releases.STUB_CORE, "fail");
        // Each start throws, and the counter reads 1, then 2, up to ATTEMPTS_ALLOWED; the marker
        // appears only after the last.
        for (int start = 1; start <= Boot.ATTEMPTS_ALLOWED; start++) {
            assertFalse(Files.exists(overlay.resolve(CoreSelector.failedMarker("1.1.0"))));
            assertThrows(IllegalStateException.class, () -> boot.run(new String[0]));
            assertEquals(String.valueOf(start), Files.readString(attempts("1.1.0")));
        }
        assertTrue(Files.exists(overlay.resolve(CoreSelector.failedMarker("1.1.0"))));
        assertEquals(0, boot.run(new String[0]));
        // The list has one 1.1.0 per allowed start, so it matches only while ATTEMPTS_ALLOWED is
        // 2.
        assertEquals(List.of("1.1.0", "1.1.0", "1.0.0"), ran());
    }

    @Test
    void inDesktopModeAFailingUpdateGivesWayUncounted() throws Throwable {
        System.setProperty("launcher.mode", "desktop");
        update("1.1.0", Releases.STUB_CORE, "fail");
        // In desktop mode the same failing update does not throw: the installed core runs next and
        // nothing is counted.
        assertEquals(0, boot.run(new String[0]));
        assertEquals(List.of("1.1.0", "1.0.0"), ran());
        assertNothingCounted("1.1.0");
    }

    @Test
    void theStartDeadlineEndsAnUpdateThatDidNotFinishStarting() throws Throwable {
        System.setProperty("launcher.controlPort", "8123");
        System.setProperty("launcher.supervised", "true");
        // Half a second, so the core that stays is still not started well when the deadline
        // passes.
        boot.startDeadlineMillis = 500;
        List<Integer> exits = new CopyOnWriteArrayList<>();
        Thread booting = Thread.currentThread();
        // Instead of ending the JVM, the exit ends the stand-in core's stay.
        boot.exit = code -> {
            exits.add(code);
            // The test thread is the one inside boot.run, so the interrupt ends the core's stay
            // and run returns.
            booting.interrupt();
        };
        update("1.1.0", Releases.STUB_CORE, "stay");
        assertEquals(0, boot.run(new String[0]));
        assertEquals(List.of(Boot.EXIT_START_DEADLINE), exits);
        // The start that hit the deadline counts once against the update.
        assertEquals("1", Files.readString(attempts("1.1.0")));

        // A core that has set startedWell is left alone past the deadline.
        Files.writeString(overlay.resolve("1.1.0").resolve("ending.txt"), "start-and-stay");
        // Interrupts two seconds later, well past the 500 ms deadline, to end the second run.
        Thread later = new Thread(() -> {
            try {
                Thread.sleep(2_000);
            } catch (InterruptedException ignored) {
            }
            booting.interrupt();
        });
        later.start();
        assertEquals(0, boot.run(new String[0]));
        // No second exit was recorded, and the counter still reads 1 after the second start.
        assertEquals(List.of(Boot.EXIT_START_DEADLINE), exits);
        assertEquals("1", Files.readString(attempts("1.1.0")));
    }

    @Test
    void aDevelopersLayoutRunsTheCoreBesideTheInstallationElseTheBuiltOne() throws Throwable {
        update("1.1.0", Releases.STUB_CORE, "return");
        // Passing false picks the jar beside the installation even though the pointer names 1.1.0.
        Boot developers = new Boot(app, overlay, List.of(releases.publicKey()), false, new Boot.BootLog(null));
        assertEquals(0, developers.run(new String[0]));
        assertTrue(output.toString().contains("launcher.core.jar=" + app.resolve(CoreSelector.CORE_JAR)));
        developers.closeRunning();

        // With the jar beside the installation gone, the jar under launcher/target is used.
        Path built = app.resolve("launcher").resolve("target").resolve("launcher.jar");
        Files.createDirectories(built.getParent());
        Files.move(app.resolve(CoreSelector.CORE_JAR), built);
        assertEquals(0, developers.run(new String[0]));
        assertTrue(output.toString().contains("launcher.core.jar=" + built));
        // Both runs report the version dev, not 1.0.0 or 1.1.0.
        assertEquals(List.of("dev", "dev"), ran());
        developers.closeRunning();
    }

    @Test
    void aPackagedTillKeepsAnExistingDataFolderWithTheOldName() throws Exception {
        // No data folder exists yet, so the new name is chosen; once the old folder exists, it is
        // kept.
        assertEquals(root.resolve(DataRoots.NEW), DataRoots.pick(root));
        Files.createDirectories(root.resolve(DataRoots.OLD));
        assertEquals(root.resolve(DataRoots.OLD), DataRoots.pick(root));
    }
}
