/*
 * Hashing and randomness shared by the appliance: lowercase hex SHA-256 of UTF-8 text, and 32
 * random bytes for session tokens and installation references.
 */
package neo.appliance;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

final class ApplianceCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();

    private ApplianceCrypto() {}

    static String hash(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    static byte[] randomBytes() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
