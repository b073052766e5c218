package objects;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the request JSON that Tools.getJson2 sends as "data=".
 * AES/CBC/PKCS5Padding, IV = 16 zero bytes, key = the UTF-8 bytes of the key text (Tools.header()
 * gives 16 characters, so AES-128), output Base64 (android.util.Base64.NO_WRAP: one line, "+" and "/" kept as they are, not URL-encoded).
 * The server decodes the same way.
 */
public class AES256Cipher {

    /**
     * Must match the IV that the server decodes with.
     */
    private static final byte[] IV = new byte[16];

    /**
     * Throws on any cipher failure. Empty text still gives one padded 16-byte block, which is 24
     * Base64 characters.
     */
    public static String AES_Encode(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // init throws unless the key is 16, 24 or 32 UTF-8 bytes, and a non-ASCII character counts
        // as more than one byte.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(IV));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
