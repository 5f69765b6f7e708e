package bg.market.boot;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HexFormat;

/** Signed release folders for the tests, under a key pair the test makes itself. */
final class Releases {

    /** The stand-in core's jar, built by the same build before the tests run. */
    static final Path STUB_CORE = Path.of("target", "boot-stub-core.jar");

    private final KeyPair pair;

    Releases() throws Exception {
        pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    /** The public key in the form ReleaseKeys holds. */
    String publicKey() {
        return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    /** Writes {@code manifest.json} holding {@code text} into {@code dir}, with its signature beside it. */
    void signed(Path dir, String text) throws Exception {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(SignedManifest.MANIFEST), text, StandardCharsets.UTF_8);
        Files.writeString(dir.resolve(SignedManifest.SIGNATURE), Base64.getEncoder().encodeToString(signer.sign()));
    }

    /** A release of {@code version} in {@code dir}: {@code jar} as its core jar, and a signed manifest naming it. */
    void release(Path dir, String version, Path jar) throws Exception {
        Files.createDirectories(dir);
        Path core = Files.copy(jar, dir.resolve(CoreSelector.CORE_JAR), StandardCopyOption.REPLACE_EXISTING);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(core)));
        signed(dir, "{\"version\": \"" + version + "\", \"files\": {\"launcher-core.jar\": {\"sha256\": \""
                + sha256 + "\", \"size\": " + Files.size(core) + "}}}");
    }
}
