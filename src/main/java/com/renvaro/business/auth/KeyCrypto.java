package com.renvaro.business.auth;

import com.renvaro.common.BinaryEncoding;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ciphers behind the session's data key: AES in CBC mode with a fixed zero IV, since no IV is
 * stored with the wrapped key. A password becomes a 128-bit key through the account's hash
 * algorithm ("SHA-1" or "SHA-256").
 */
public final class KeyCrypto {

    private KeyCrypto() {
    }

    public static Cipher createCipher(byte[] key, int mode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // A 16-byte key gives AES-128. deriveKey always yields 16 bytes.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    /**
     * @return null when there is no password to derive a key from
     */
    public static byte[] deriveKey(String hashAlgorithm, String password) throws NoSuchAlgorithmException {
        // Null in gives null out. wrapKey then fails on the null key instead of wrapping.
        if (password == null) {
            return null;
        }
        // UTF-8 fixes the bytes hashed, so the same password gives the same key on every device.
        byte[] digest = MessageDigest.getInstance(hashAlgorithm).digest(password.getBytes(StandardCharsets.UTF_8));
        // Keeps the first 16 bytes: of SHA-1's 20 or of SHA-256's 32.
        return Arrays.copyOf(digest, 16);
    }

    public static byte[] wrapKey(byte[] passwordKey, byte[] key) throws GeneralSecurityException {
        // With PKCS5 padding, a 16-byte key wraps to 32 bytes, because a full extra block is
        // added.
        return createCipher(passwordKey, Cipher.ENCRYPT_MODE).doFinal(key);
    }

    public static String encryptWithPassword(String hashAlgorithm, String password, byte[] key) throws GeneralSecurityException {
        // A null password fails in wrapKey, so this throws rather than returning null.
        return BinaryEncoding.encode(wrapKey(deriveKey(hashAlgorithm, password), key));
    }
}
