/*
 * Provides one lazily created shared object that turns strings into Base64 ciphertext and back
 * using password-based DES. The constructor builds an encrypt cipher and a decrypt cipher from the
 * same key and parameters, and both public methods reuse them while holding the instance lock.
 * encrypt encodes text as UTF-16, encrypts it and Base64-encodes the result, and decrypt reverses
 * those steps in the opposite order.
 */
package de.lorbevex.ekz.onleihe.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Crypto {

    private static final transient String password = "PASSPHRASE_PLACEHOLDER";
    final int iterations = 3;
    private final transient byte[] salt = {0, 0, 0, 0, 0, 0, 0, 0};
    private static Crypto instance;
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    private String charset = "UTF16";

    /**
     * Any failure while building the key or the ciphers is rethrown as the unchecked
     * SecurityException, so callers of getInstance handle no checked exception.
     */
    protected Crypto() {

        try {
            // Both ciphers use the iteration count of 20 passed here.
            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, 20);

            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("PBEWithMD5AndDES");

            SecretKey key = keyFactory
                    .generateSecret(new PBEKeySpec(password.toCharArray()));

            this.encryptCipher = Cipher
                    .getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");

            this.encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

            this.decryptCipher = Cipher
                    .getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");

            this.decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);

        } catch (Exception e) {
            throw new SecurityException("Could not initialize CryptoLibrary: " + e.getMessage());
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Crypto getInstance() {
        if (instance == null) {
            instance = new Crypto();
        }
        return instance;
    }

    /**
     * <p/>
     * Encrypt text using a pre-defined passphrase
     *
     * @param text Text to encrypt
     * @return Encrypted text
     * @throws SecurityException
     */
    public synchronized String encrypt(String text) throws SecurityException {
        // doFinal completes the operation and resets the cipher, so the shared cipher is ready for
        // the next call; the synchronized modifier stops two threads from using it at once. Any
        // failure, including null text, surfaces as SecurityException.
        try {
            // The UTF-16 charset adds a two-byte byte-order mark, so ab becomes 6 bytes; PKCS5
            // padding rounds that up to one 8-byte block, which Base64 turns into 12 characters
            // plus the trailing newline that Base64.DEFAULT adds.
            byte[] data = text.getBytes(this.charset);

            return Base64.encodeToString(encryptCipher.doFinal(data), Base64.DEFAULT);
        } catch (Exception e) {
            throw new SecurityException("Could not encrypt: " + e.getMessage());
        }

    }

    /**
     * <p/>
     * Decrypt text using a pre-defined passphrase
     *
     * @param text Text to decrypt
     * @return Plain text
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     * @throws SecurityException
     */
    public synchronized String decrypt(String text)
            throws SecurityException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        // Unlike encrypt, this method lets failures keep their own types: malformed Base64 throws
        // IllegalArgumentException, and corrupted data of the wrong length throws
        // IllegalBlockSizeException or BadPaddingException.
        byte[] encrypted = Base64.decode(text, Base64.DEFAULT);

        byte[] decrypted = decryptCipher.doFinal(encrypted);
        // Decoding as UTF-16 consumes the byte-order mark that encrypt wrote, which returns the
        // original text.
        return new String(decrypted, this.charset);
    }
}
