package bg.market.boot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The release keys a till trusts: Ed25519 public keys, base64 of their X.509 encoding.
 *
 * <p>The compiled keys are the {@link #PRIMARY} key and the valid keys of the optional
 * {@value #EXTRA_RESOURCE} resource (one key per line, {@code #} comments). On an installation
 * marked as a sandbox ({@value #SANDBOX_MARKER}) a staged test key ({@value #TEST_KEY}) is
 * appended to them.
 */
public final class ReleaseKeys {

    /** The compiled-in release key. */
    static final String PRIMARY =
            "MCowBQYDK2VwAyEATILoXlCX7sT4nQstBBh7nDfV0mDvPtxPNaB530Cv5J0=";

    /** An optional resource next to this class, one base64 key per line. */
    static final String EXTRA_RESOURCE = "release-keys.txt";

    /** The file whose presence marks an installation as a sandbox. */
    public static final String SANDBOX_MARKER = "SANDBOX";

    /** The public test key, trusted only on a sandbox installation. */
    public static final String TEST_KEY = "test-release-key.pub";

    /**
     * The keys are loaded once, when the class is initialized. A bad resource leaves only PRIMARY.
     */
    private static final List<String> COMPILED = load();

    private ReleaseKeys() {
        // Only static members.
    }

    /** The compiled keys, already validated. */
    public static List<String> compiled() {
        return COMPILED;
    }

    /**
     * Where the sandbox marker and the test key are looked for: the folder of the file named by
     * the {@code CTRL36_STUB} environment variable when that folder exists, otherwise the
     * installation.
     */
    public static Path keyFolder(Path appRoot) {
        return keyFolder(appRoot, System.getenv("CTRL36_STUB"));
    }

    /** {@link #keyFolder(Path)} with the environment variable's value passed in. */
    static Path keyFolder(Path appRoot, String stub) {
        if (stub == null || stub.isBlank()) return appRoot;
        // A root path has no parent, which falls back to appRoot.
        Path folder = Path.of(stub.trim()).toAbsolutePath().getParent();
        return folder != null && Files.isDirectory(folder) ? folder : appRoot;
    }

    /** The keys a till boots with: the compiled keys, with the test key appended on a sandbox. */
    public static List<String> forImage(Path keyFolder) {
        return withTestKey(COMPILED, keyFolder, TEST_KEY);
    }

    /**
     * {@code compiled} with the staged test key added when {@code root} is a sandbox and the key
     * file holds a key, otherwise {@code compiled} itself - same instance, nothing changed.
     */
    public static List<String> withTestKey(List<String> compiled, Path root, String testKeyFile) {
        // The marker has to be a regular file in root itself.
        if (root == null || !Files.isRegularFile(root.resolve(SANDBOX_MARKER))) return compiled;
        Path file = root.resolve(testKeyFile);
        if (!Files.isRegularFile(file)) return compiled;
        try {
            // Unlike the resource's keys, the test key is not checked to be an Ed25519 key here.
            String key = Files.readString(file, StandardCharsets.US_ASCII).trim();
            if (key.isEmpty()) return compiled;
            List<String> keys = new ArrayList<>(compiled);
            keys.add(key);
            // A new list is returned only when a key was added. Otherwise the caller gets the same
            // instance.
            return List.copyOf(keys);
        } catch (IOException e) {
            // An unreadable test key leaves only the compiled keys.
            return compiled;
        }
    }

    private static List<String> load() {
        List<String> keys = new ArrayList<>();
        // PRIMARY always comes first and is not validated.
        keys.add(PRIMARY);
        try (InputStream in = ReleaseKeys.class.getResourceAsStream(EXTRA_RESOURCE)) {
            if (in != null) {
                // parse throws on the first bad line, so nothing from the resource is added.
                for (String key : parse(new String(in.readAllBytes(), StandardCharsets.US_ASCII))) {
                    // Keys already present are not added again.
                    if (!keys.contains(key)) keys.add(key);
                }
            }
        } catch (IOException | IllegalArgumentException broken) {
            // A resource with a bad line adds no key at all.
            System.err.println("[boot] " + EXTRA_RESOURCE + " is not readable - only the compiled-in release key"
                    + " is used: " + broken.getMessage());
        }
        return List.copyOf(keys);
    }

    /** The keys in a resource's text; a line that is not a key throws {@link IllegalArgumentException}. */
    static List<String> parse(String text) {
        List<String> keys = new ArrayList<>();
        // \R splits on any line break, CRLF included.
        for (String raw : text.split("\\R")) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (!isEd25519PublicKey(line)) {
                throw new IllegalArgumentException("not an Ed25519 public key: " + line);
            }
            keys.add(line);
        }
        return List.copyOf(keys);
    }

    static boolean isEd25519PublicKey(String base64) {
        try {
            // Bad base64 throws IllegalArgumentException, which means false, not an error.
            KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException broken) {
            return false;
        }
    }
}
