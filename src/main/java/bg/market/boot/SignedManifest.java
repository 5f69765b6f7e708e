package bg.market.boot;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A signed release manifest: the version of a release, and the sha256 and size each of its files
 * has to have.
 *
 * <p>The files are listed either as an object keyed by path or as a list of entries that carry a
 * {@code path}; a listed path's {@code '\'} becomes {@code '/'}.
 */
public final class SignedManifest {

    /** The manifest in a release folder. */
    public static final String MANIFEST = "manifest.json";

    /** The signature of the manifest, beside it. */
    public static final String SIGNATURE = "manifest.sig";

    /** One of the files a release is held to. */
    public record Entry(String sha256, long size) {}

    private final String version;
    private final Map<String, Entry> files;
    private final Object document;

    private SignedManifest(String version, Map<String, Entry> files, Object document) {
        this.version = version;
        this.files = files;
        this.document = document;
    }

    /**
     * Reads the manifest of {@code dir}, <b>verified</b> against {@code keys}.
     *
     * @throws UnreadableException when the manifest or its signature is there but cannot be read
     * @throws IOException when there is no signed manifest, it is not text, it is not signed with
     *     one of the keys, or it is malformed
     */
    public static SignedManifest read(Path dir, List<String> keys) throws IOException {
        Path manifest = dir.resolve(MANIFEST);
        Path signature = dir.resolve(SIGNATURE);
        // A manifest without its signature, or the reverse, is no signed manifest.
        if (!Files.isRegularFile(manifest) || !Files.isRegularFile(signature)) {
            throw new IOException("no signed manifest in " + dir);
        }
        String text;
        String sig;
        try {
            // Text that is not valid UTF-8 ends up in the CharacterCodingException branch.
            text = Files.readString(manifest, StandardCharsets.UTF_8);
            // Only the signature is trimmed. The signature covers the manifest text exactly as
            // read.
            sig = Files.readString(signature, StandardCharsets.US_ASCII).trim();
        } catch (CharacterCodingException notText) {
            // The files are there but are not text: a bad release.
            throw new IOException("the manifest in " + dir + " is not text");
        } catch (IOException unread) {
            // The files could not be read: a problem of the till, not of the release.
            throw new UnreadableException(
                    "the manifest in " + dir + " cannot be read: " + unread.getMessage(), unread);
        }
        // The signature is checked before parsing, so text not signed with a key is never parsed.
        if (!Signatures.verify(keys, text, sig)) {
            throw new IOException("the manifest in " + dir + " is not signed with a release key");
        }
        Object root;
        try {
            root = MiniJson.parse(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
        Map<String, Object> top = MiniJson.object(root);
        String version = MiniJson.string(top, "version");
        if (version == null) throw new IOException("the manifest in " + dir + " names no version");

        Map<String, Entry> files = new LinkedHashMap<>();
        Map<String, Object> listed = MiniJson.object(root, "files");
        // The object form wins over the list form. With neither, no file is listed and every check
        // reports "does not list".
        if (listed != null) {
            for (String name : listed.keySet()) {
                // For example, the key "lib\a.jar" is listed as "lib/a.jar", as in the list form.
                put(files, name.replace('\\', '/'), MiniJson.object(listed, name));
            }
        } else if (top.get("files") instanceof List<?> list) {
            for (Object item : list) {
                Map<String, Object> file = MiniJson.object(item);
                String name = MiniJson.string(file, "path");
                if (name == null || name.isBlank()) {
                    throw new IOException("the manifest lists a file without a path");
                }
                // For example, "lib\a.jar" is listed as "lib/a.jar".
                put(files, name.replace('\\', '/'), file);
            }
        }
        return new SignedManifest(version, Collections.unmodifiableMap(files), root);
    }

    private static void put(Map<String, Entry> files, String name, Map<String, Object> file)
            throws IOException {
        String sha = MiniJson.string(file, "sha256");
        Long size = MiniJson.number(file, "size");
        // The sha256 has to be exactly 64 hex digits.
        if (sha == null || size == null || !sha.matches("[0-9a-fA-F]{64}")) {
            throw new IOException("the manifest lists " + name + " without a sha256 and a size");
        }
        // The digest is stored in lower case. A later entry for the same path replaces an earlier
        // one.
        files.put(name, new Entry(sha.toLowerCase(Locale.ROOT), size));
    }

    /** The version the manifest names. */
    public String version() {
        return version;
    }

    /** The files the manifest lists, by the path it lists them with. */
    public Map<String, Entry> files() {
        return files;
    }

    /** A top-level string field of the manifest, or {@code null}. */
    public String field(String name) {
        return MiniJson.string(MiniJson.object(document), name);
    }

    /**
     * Why the file in {@code dir} under {@code relative} is not the one the manifest lists, or
     * {@code null} when it is.
     */
    public String problemWith(Path dir, String relative) {
        Problem problem = check(dir, relative);
        return problem == null ? null : problem.text();
    }

    /**
     * A difference between a file on disk and the manifest's entry for it.
     *
     * @param text what the difference is
     * @param unreadable true when the file could not be read
     */
    public record Problem(String text, boolean unreadable) {}

    /** What stands between the file in {@code dir} under {@code relative} and the manifest's entry for it, or {@code null}. */
    public Problem check(Path dir, String relative) {
        // The lookup is by the exact listed string, so relative has to use '/' as listed paths do.
        Entry entry = files.get(relative);
        if (entry == null) {
            return new Problem("the manifest does not list " + relative, false);
        }
        Path file = dir.resolve(relative);
        try {
            if (!Files.isRegularFile(file)) {
                return new Problem(relative + " is missing", false);
            }
            // A wrong size is found before the file is read for hashing.
            if (Files.size(file) != entry.size()) {
                return new Problem(relative + " is not the size the manifest says", false);
            }
            if (!Signatures.sha256(file).equals(entry.sha256())) {
                return new Problem(relative + " is not the file the manifest names (sha256 differs)", false);
            }
            return null;
        } catch (IOException e) {
            // The unreadable flag sets a till's read failure apart from a file that differs.
            return new Problem(relative + " cannot be read: " + e.getMessage(), true);
        }
    }

    /** The manifest is there but could not be read: a problem of the till, not of the release. */
    public static final class UnreadableException extends IOException {
        public UnreadableException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
