package com.dortabex.center.common.view;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The request token's cipher and the request signature. encrypt gives Base64 text of
 * AES/CBC/PKCS5Padding under the app key; decrypt undoes it. encode and decode are other names
 * for encrypt and decrypt. digest is the SHA-256 of the text in hex.
 */
public class CryptoUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /** Placeholder secret; the key is its MD5. */
    private static final String KEY_TEXT = "YOUR_CRYPTO_KEY";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encrypt(String text) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal((text == null ? "" : text).getBytes(UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text of an encrypt result; "" for empty or damaged input. */
    public static String decrypt(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(out, UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static String encode(String text) {
        return encrypt(text);
    }

    public static String decode(String text) {
        return decrypt(text);
    }

    public static String digest(String text) {
        return HashUtils.hex(HashUtils.digest("SHA-256", text));
    }

    private static Cipher cipher(int mode) throws Exception {
        byte[] key = HashUtils.digest("MD5", KEY_TEXT);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }
}
