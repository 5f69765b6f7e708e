package bg.market.boot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Chooses which core runs this start.
 *
 * <p>Two candidates in the order they are chosen:
 *
 * <ol>
 *   <li>an update under the update overlay, named by {@value #POINTER} or else by {@value
 *       #PREVIOUS};
 *   <li>the core installed with the application, {@value #CORE_JAR} in the installation.
 * </ol>
 *
 * <p>An update wins only when it is newer than the installation, is not marked failed or refused
 * on this till, and its manifest is signed with a release key and lists its core jar with the
 * sha256 and size the jar on disk has.
 */
public final class CoreSelector {

    /** The file that names the update to run. */
    public static final String POINTER = "core.txt";

    /** The file that names the update tried when the one in {@link #POINTER} may not run. */
    public static final String PREVIOUS = "core-previous.txt";

    /** The core's jar, in the installation and in every update's folder. */
    public static final String CORE_JAR = "launcher-core.jar";

    /**
     * The core that is chosen.
     *
     * @param jar the core's jar
     * @param version the core's version; {@code null} for an installed core whose version is not known
     * @param overlay true for an update, false for the installed core
     * @param reason which core was chosen and which were skipped, for the log
     */
    public record Choice(Path jar, String version, boolean overlay, String reason) {}

    private CoreSelector() {
        // Only static members.
    }

    /** The name of the marker that records a version that failed on this till. */
    public static String failedMarker(String version) {
        return "launcher-failed-" + version + ".txt";
    }

    /** Chooses with no update refused during this boot. */
    public static Choice select(Path appRoot, Path overlayRoot, List<String> keys) {
        return select(appRoot, overlayRoot, keys, Set.of());
    }

    /**
     * Chooses the core for this start.
     *
     * @param appRoot the installation (where the installed core and its {@code version.txt} live)
     * @param overlayRoot the folder the updates and their pointers live in
     * @param keys the release {@link ReleaseKeys keys} the till trusts
     * @param refusedNow updates that refused to start during this boot; they are skipped for this
     *     start only
     */
    public static Choice select(Path appRoot, Path overlayRoot, List<String> keys, Set<String> refusedNow) {
        // With no readable version.txt, any plain update version counts as newer.
        String installedVersion = readVersion(appRoot.resolve("version.txt"));
        List<String> skipped = new ArrayList<>();

        // POINTER is tried before PREVIOUS, and the first update with no problem wins. Each one
        // skipped is named in the reason.
        for (String pointer : List.of(POINTER, PREVIOUS)) {
            String version = readPointer(overlayRoot.resolve(pointer));
            if (version == null) continue;

            // A refusal in this boot is checked before the disk, so a refused update is not
            // verified again.
            String problem = refusedNow.contains(version)
                    ? "refused to start a moment ago (this start only)"
                    : problemWith(version, appRoot, overlayRoot, installedVersion, keys);
            if (problem == null) {
                String why = "the update's core " + version + " (" + pointer + ")"
                        + (skipped.isEmpty() ? "" : "; skipped " + String.join("; ", skipped));
                // The jar's folder is the one problemWith showed to lie inside overlayRoot.
                return new Choice(overlayRoot.resolve(version).resolve(CORE_JAR), version, true, why);
            }
            skipped.add(version + ": " + problem);
        }

        String why = "the installed core" + (installedVersion == null ? "" : " " + installedVersion)
                + (skipped.isEmpty() ? "" : " - skipped " + String.join("; ", skipped));
        // The installed core is chosen without checks. A missing jar shows up as NOT_LOADED.
        return new Choice(appRoot.resolve(CORE_JAR), installedVersion, false, why);
    }

    /** Why this update may not run on this till, or {@code null} when it may. */
    static String problemWith(
            String version, Path appRoot, Path overlayRoot, String installedVersion, List<String> keys) {
        if (!Versions.isPlain(version)) return "the pointer does not name a version";
        // Equal versions lose, so the installation wins a tie.
        if (installedVersion != null && Versions.compare(version, installedVersion) <= 0) {
            return "the installation (" + installedVersion + ") is the same or newer";
        }
        if (Files.exists(overlayRoot.resolve(failedMarker(version)))) return "marked failed on this till";
        if (Files.exists(overlayRoot.resolve("refused-" + version + ".txt"))) {
            return "refused on this till (its files do not match its manifest)";
        }
        Path dir = overlayRoot.resolve(version).normalize();
        // The check is on normalized paths, so a version that resolves outside the folder, such as
        // "..", is rejected.
        if (!dir.startsWith(overlayRoot.normalize())) return "outside the updates folder";
        try {
            SignedManifest manifest = SignedManifest.read(dir, keys);
            // The pointer names where the core runs from; the manifest names what runs. They must
            // agree, or an update could run under another version's name.
            if (!version.equals(manifest.version())) {
                return "its manifest is for version " + manifest.version();
            }
            // Only the core jar is checked against the manifest. Other listed files are not.
            return manifest.problemWith(dir, CORE_JAR);
        } catch (IOException e) {
            // Any read or verification failure, including an unreadable manifest, skips the update
            // with its message, or its toString when it has none, because null would mean no problem.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /** The version a pointer names, or {@code null} when it names none. */
    static String readPointer(Path pointer) {
        String text = readVersion(pointer);
        // An empty pointer file counts as naming nothing.
        return text == null || text.isEmpty() ? null : text;
    }

    /** The text of a small file without a byte order mark and surrounding whitespace, or {@code null} when it cannot be read. */
    static String readVersion(Path file) {
        try {
            return Files.isRegularFile(file)
                    ? Files.readString(file, StandardCharsets.UTF_8)
                            .replace("\uFEFF", "")
                            .strip()
                    : null;
        } catch (IOException e) {
            return null;
        }
    }
}
