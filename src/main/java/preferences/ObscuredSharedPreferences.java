/*
 * Wraps a named SharedPreferences file so that string values are written AES encrypted and Base64
 * encoded and are decrypted again on read. The key is the first 16 bytes of the SHA-256 digest of
 * the package name, so instances created in the same app read each other's values. Writes go
 * through the inner Editor, which encrypts each value before handing it to the platform editor,
 * and commit saves them. Only values are encrypted; keys are stored as given.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A SharedPreferences file whose values are kept AES encrypted (Base64 text) under a key made from
 * the package name, so that they are not stored as plain text. Values are given back as they were
 * put; a value that can't be read back gives the default.
 */
public class ObscuredSharedPreferences {

    private final SharedPreferences delegate;
    private final SecretKeySpec key;

    private ObscuredSharedPreferences(Context context, SharedPreferences delegate) {
        this.delegate = delegate;
        try {
            // SHA-256 yields 32 bytes, and copyOf keeps the first 16 as an AES-128 key.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            // The platform must provide both SHA-256 and AES, so in practice this is not reached.
            throw new IllegalStateException(e);
        }
    }

    public static ObscuredSharedPreferences getPrefs(Context context, String name, int mode) {
        return new ObscuredSharedPreferences(context, context.getSharedPreferences(name, mode));
    }

    public String getString(String key, String defValue) {
        // A null default lets a missing entry be told apart from a stored value before any
        // decoding is tried.
        String stored = delegate.getString(key, null);
        if (stored == null) {
            return defValue;
        }
        try {
            // NO_WRAP matches the encoding used in putString. Text that is not Base64 throws
            // IllegalArgumentException and a bad padding throws a GeneralSecurityException; both
            // end in defValue.
            byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(stored, Base64.NO_WRAP));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return defValue;
        }
    }

    public Editor edit() {
        return new Editor(delegate.edit());
    }

    private Cipher cipher(int mode) throws GeneralSecurityException {
        // A new Cipher is made per call, because a Cipher holds state between init and doFinal and
        // is not meant to be shared across threads.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher;
    }

    /**
     * An inner class, so it can reach the outer key through cipher().
     */
    public class Editor {
        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putString(String key, String value) {
            // A null value removes the entry, so a later getString returns its default.
            if (value == null) {
                editor.remove(key);
                return this;
            }
            try {
                // PKCS5 padding rounds up to whole 16-byte blocks. A 5-byte value, for example,
                // becomes 16 bytes, which is 24 Base64 characters.
                byte[] secret = cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8));
                editor.putString(key, Base64.encodeToString(secret, Base64.NO_WRAP));
            } catch (GeneralSecurityException e) {
                // A failed encryption is thrown instead of being stored in plain text.
                throw new IllegalStateException(e);
            }
            return this;
        }

        public boolean commit() {
            // commit writes synchronously and reports whether the write succeeded.
            return editor.commit();
        }
    }
}
