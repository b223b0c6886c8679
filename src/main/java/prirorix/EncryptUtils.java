package prirorix;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Singleton turning a password into the one-way digest that is sent to the PSIP Server:
 * SHA-256 of its UTF-8 bytes as lower-case hex, so it holds no space.
 */
public class EncryptUtils {

    private static EncryptUtils encryptUtils = null;

    public static EncryptUtils get() {
        if (encryptUtils == null) {
            encryptUtils = new EncryptUtils();
        }
        return encryptUtils;
    }

    public String encrypt(String pass) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(pass.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
