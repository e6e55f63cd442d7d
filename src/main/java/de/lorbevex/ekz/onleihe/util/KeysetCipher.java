package de.lorbevex.ekz.onleihe.util;

import android.content.Context;

import com.google.a.a.a.d;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

public class KeysetCipher {

    static private KeysetCipher instance;
    /**
     * Shared by encrypt and decrypt so both directions pass identical associated data.
     */
    private static final byte[] emptyAad = new byte[0];

    private com.google.a.a.a_2 aead;

    /**
     * If construction throws, instance stays null and the next call tries again.
     */
    public static KeysetCipher getInstance (Context context) throws GeneralSecurityException, IOException {
        if (instance == null) {
            instance = new KeysetCipher(context);
        }
        return instance;
    }

    private KeysetCipher(Context context) throws GeneralSecurityException, IOException {
        com.google.a.a.d_2.a(com.google.a.a.b.a_2.bGY);
        aead = com.google.a.a.a.c_2.b(new com.google.a.a.e.a.a_2.a_3()
                .c(context.getApplicationContext(), "onleihe_keyset", context.getPackageName() + "_preferences")
                .e(d.bHb)
                .dm("android-keystore://androidkeystore")
                .JB()
                .Jm());
    }


    /**
     * UTF-8 bytes go in and a text encoding of the result comes out. A null plaintext throws
     * NullPointerException.
     */
    public String encrypt (String plaintext) throws GeneralSecurityException {
         byte[] bytes = aead.c(plaintext.getBytes(StandardCharsets.UTF_8), emptyAad);
         return com.google.a.a.j.i.encodeToString(bytes,  0);
    }
    public String decrypt (String encrypted) throws GeneralSecurityException {
        // Uses the same flag 0 as encrypt, so strings produced by encrypt decode back to the same
        // bytes.
        byte[] bytes = com.google.a.a.j.i.decode(encrypted,  0);
        byte[] result = aead.d(bytes, emptyAad);
        return new String (result, StandardCharsets.UTF_8);
    }

}
