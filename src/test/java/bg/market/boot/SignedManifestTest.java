/*
 * Writes signed manifests into a temporary folder and reads them back through SignedManifest.read,
 * checking the version, extra fields and the file map in both the object form and the list form.
 * It then checks that a manifest under another key, malformed JSON, text after the value, and a
 * missing signature each throw an IOException. Finally it changes the core jar on disk to see that
 * problemWith names a file whose sha256 differs, whose size differs, or that is missing.
 */
package bg.market.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading a signed release folder, and holding its core jar to the manifest. */
class SignedManifestTest {

    /**
     * 64 hex characters, the length of a SHA-256 written as hex.
     */
    private static final String SHA = "ab".repeat(32);

    @TempDir Path dir;

    @Test
    void readsTheObjectAndTheListForm() throws Exception {
        Releases releases = new Releases();
        // A key that cannot be decoded signs nothing, and the next key is still tried.
        List<String> keys = List.of("not a key", releases.publicKey());

        releases.signed(dir, "{\"version\": \"2.0\", \"channel\": \"b\\u0065ta\", \"files\": {\"launcher-core.jar\":"
                + " {\"sha256\": \"" + SHA.toUpperCase() + "\", \"size\": 3}, \"lib\\\\b.jar\": {\"sha256\": \"" + SHA
                + "\", \"size\": 5}}}");
        SignedManifest object = SignedManifest.read(dir, keys);
        assertEquals("2.0", object.version());
        assertEquals("beta", object.field("channel"));
        assertEquals(Map.of("launcher-core.jar", new SignedManifest.Entry(SHA, 3), "lib/b.jar", new SignedManifest.Entry(SHA, 5)),
                object.files());

        // The list form gives each file's path in a member of its own.
        releases.signed(dir, "{\"version\": \"2.1\", \"files\": [{\"path\": \"lib\\\\a.jar\", \"sha256\": \"" + SHA
                + "\", \"size\": 7}]}");
        assertEquals(Map.of("lib/a.jar", new SignedManifest.Entry(SHA, 7)), SignedManifest.read(dir, keys).files());
    }

    @Test
    void refusesAnotherKeyAMalformedManifestAndAMissingSignature() throws Exception {
        Releases releases = new Releases();
        releases.signed(dir, "{\"version\": \"2.0\"}");
        IOException otherKey = assertThrows(
                IOException.class, () -> SignedManifest.read(dir, List.of(new Releases().publicKey())));
        assertTrue(otherKey.getMessage().contains("is not signed with a release key"), otherKey.getMessage());

        // The trailing comma: offset 18 is the closing brace, where a member name was expected.
        releases.signed(dir, "{\"version\": \"2.0\",}");
        IOException malformed =
                assertThrows(IOException.class, () -> SignedManifest.read(dir, List.of(releases.publicKey())));
        assertTrue(malformed.getMessage().contains("malformed JSON at offset 18"), malformed.getMessage());

        // One valid object followed by more text is refused, not read as its first value.
        releases.signed(dir, "{\"version\": \"2.0\"} {}");
        assertThrows(IOException.class, () -> SignedManifest.read(dir, List.of(releases.publicKey())));

        Files.delete(dir.resolve(SignedManifest.SIGNATURE));
        IOException unsigned =
                assertThrows(IOException.class, () -> SignedManifest.read(dir, List.of(releases.publicKey())));
        assertTrue(unsigned.getMessage().startsWith("no signed manifest"), unsigned.getMessage());
    }

    @Test
    void checkNamesACoreJarThatIsMissingOfAnotherSizeOrAnotherFile() throws Exception {
        Releases releases = new Releases();
        releases.release(dir, "2.0", Releases.STUB_CORE);
        SignedManifest manifest = SignedManifest.read(dir, List.of(releases.publicKey()));
        Path jar = dir.resolve(CoreSelector.CORE_JAR);
        assertNull(manifest.check(dir, CoreSelector.CORE_JAR));

        byte[] bytes = Files.readAllBytes(jar);
        // Flipping one bit keeps the size the same, so only the hash differs.
        bytes[0] ^= 1;
        Files.write(jar, bytes);
        assertEquals("launcher-core.jar is not the file the manifest names (sha256 differs)",
                manifest.problemWith(dir, CoreSelector.CORE_JAR));

        // Now both the size and the hash differ, and the size is the one reported.
        Files.write(jar, new byte[] {1});
        assertEquals("launcher-core.jar is not the size the manifest says", manifest.problemWith(dir, CoreSelector.CORE_JAR));

        Files.delete(jar);
        assertEquals("launcher-core.jar is missing", manifest.problemWith(dir, CoreSelector.CORE_JAR));
    }
}
