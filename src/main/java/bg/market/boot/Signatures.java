package bg.market.boot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

/** Ed25519 signatures over manifests, and the sha256 of the files a manifest lists. */
final class Signatures {

    private Signatures() {
        // Only static members.
    }

    /**
     * True when {@code sig}, base64 of an Ed25519 signature, signs the UTF-8 bytes of {@code text}
     * under one of {@code keys} (base64 of X.509-encoded Ed25519 public keys). A key or signature
     * that cannot be decoded signs nothing; it never throws.
     */
    static boolean verify(List<String> keys, String text, String sig) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] signature;
        try {
            signature = Base64.getDecoder().decode(sig);
        } catch (IllegalArgumentException notBase64) {
            return false;
        }
        for (String key : keys) {
            try {
                Signature verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(KeyFactory.getInstance("Ed25519")
                        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
                verifier.update(data);
                if (verifier.verify(signature)) return true;
            } catch (GeneralSecurityException | IllegalArgumentException notThisKey) {
                // Bad base64 or a key of another kind: this key does not sign it; try the next.
            }
        }
        return false;
    }

    /** The file's SHA-256 as lower-case hex. */
    static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
