/*
 * Encrypts and decrypts strings with a Tink AES-256-GCM keyset that is created on first use. The
 * keyset is stored in shared preferences and protected by an Android Keystore master key.
 * Ciphertexts travel as Base64 text, and decrypt reverses encrypt only when it runs under the same
 * keyset and the same empty associated data.
 */
package de.lorbevex.ekz.onleihe.util;

import android.content.Context;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.Config;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.aead.AeadFactory;
import com.google.crypto.tink.aead.AeadKeyTemplates;
import com.google.crypto.tink.integration.android.AndroidKeysetManager;
import com.google.crypto.tink.subtle.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

public class KeysetCipher {

    static private KeysetCipher instance;
    /**
     * The same empty associated data must be passed on decrypt, or authentication fails.
     */
    private static final byte[] emptyAad = new byte[0];

    private Aead aead;

    /**
     * The context is used only when the first instance is built; later calls return that instance.
     */
    public static KeysetCipher getInstance (Context context) throws GeneralSecurityException, IOException {
        if (instance == null) {
            instance = new KeysetCipher(context);
        }
        return instance;
    }

    /**
     * Loads the keyset stored as "onleihe_keyset" in the "<package>_preferences" file, or
     * generates an AES256_GCM keyset there if none exists.
     */
    private KeysetCipher(Context context) throws GeneralSecurityException, IOException {
        Config.register(AeadConfig.LATEST);
        aead = AeadFactory.getPrimitive(new AndroidKeysetManager.Builder()
                .withSharedPref(context.getApplicationContext(), "onleihe_keyset", context.getPackageName() + "_preferences")
                .withKeyTemplate(AeadKeyTemplates.AES256_GCM)
                .withMasterKeyUri("android-keystore://androidkeystore")
                .build()
                .getKeysetHandle());
    }


    public String encrypt (String plaintext) throws GeneralSecurityException {
         byte[] bytes = aead.encrypt(plaintext.getBytes(StandardCharsets.UTF_8), emptyAad);
         return Base64.encodeToString(bytes,  Base64.DEFAULT);
    }
    public String decrypt (String encrypted) throws GeneralSecurityException {
        // Uses the same flag DEFAULT as encrypt, so strings produced by encrypt decode back to the same
        // bytes.
        byte[] bytes = Base64.decode(encrypted,  Base64.DEFAULT);
        // Throws GeneralSecurityException when the bytes were altered or were made under a
        // different key.
        byte[] result = aead.decrypt(bytes, emptyAad);
        return new String (result, StandardCharsets.UTF_8);
    }

}
