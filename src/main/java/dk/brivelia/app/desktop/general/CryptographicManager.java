package dk.brivelia.app.desktop.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored login (user name and password in the "LoginPreferences") with AES/GCM.
 * The AES key is generated once on the device and kept in the app's private preferences, so the
 * stored values can only be read back by this app on this device. An encrypted value is the
 * Base64 text of the 12 byte IV followed by the cipher text and its tag.
 */
public class CryptographicManager {

    public final static String TAG = "CryptographicManager";

    private final static String TRANSFORMATION = "AES/GCM/NoPadding";
    private final static String KEY_ALGORITHM = "AES";
    private final static int KEY_SIZE = 256;
    private final static int IV_LENGTH = 12;
    private final static int TAG_LENGTH = 128;

    private final static String KEY_PREFERENCES = "CryptographicPreferences";
    private final static String KEY_PREFERENCE_NAME = "login_key";

    private static CryptographicManager instance = null;

    private final SecureRandom random = new SecureRandom();
    private SecretKey secretKey = null;

    private CryptographicManager() {
    }

    public static synchronized CryptographicManager getInstance() {
        if (instance == null)
            instance = new CryptographicManager();
        return instance;
    }

    public String encrypt(String plainText) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(null), new GCMParameterSpec(TAG_LENGTH, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        byte[] result = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_WRAP);
    }

    /**
     * Throws IOException when the text is not a value made by encrypt, and GeneralSecurityException
     * when it does not decrypt with this device's key.
     */
    public String decrypt(String encryptedText) throws GeneralSecurityException, IOException {
        byte[] data;
        try {
            data = Base64.decode(encryptedText, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IOException("Encrypted value is not Base64", e);
        }
        if (data.length <= IV_LENGTH)
            throw new IOException("Encrypted value is too short");

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(null), new GCMParameterSpec(TAG_LENGTH, data, 0, IV_LENGTH));
        byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /**
     * Whether the given login has to be stored: true when the user name and password are given and
     * differ from the stored login, or no login is stored (or it cannot be read). False when either
     * is null, as with a token login, where there is nothing to store.
     */
    public boolean comparePasswordsAndUsernames(String password, String username, Context context) {
        if (password == null || username == null)
            return false;

        SharedPreferences prefs = context.getSharedPreferences(BriveliaConstants.LOGIN_PREFERNCES, Context.MODE_PRIVATE);
        String storedUsername = prefs.getString("username", null);
        String storedPassword = prefs.getString("password", null);
        if (storedUsername == null || storedPassword == null)
            return true;

        try {
            getKey(context);
            return !(username.equals(decrypt(storedUsername)) && password.equals(decrypt(storedPassword)));
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Stored login cannot be decrypted", e);
        } catch (IOException e) {
            Log.e(TAG, "Stored login cannot be read", e);
        }
        return true;
    }

    /**
     * Loads the key from the private preferences, creating and saving it the first time. Without
     * a given context the running application's context is used.
     */
    private synchronized SecretKey getKey(Context context) throws GeneralSecurityException {
        if (secretKey != null)
            return secretKey;

        Context applicationContext = (context != null) ? context.getApplicationContext() : getCurrentApplication();
        if (applicationContext == null)
            throw new GeneralSecurityException("No application context to read the key from");

        SharedPreferences prefs = applicationContext.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        String storedKey = prefs.getString(KEY_PREFERENCE_NAME, null);

        if (storedKey != null) {
            secretKey = new SecretKeySpec(Base64.decode(storedKey, Base64.NO_WRAP), KEY_ALGORITHM);
        } else {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM);
            keyGenerator.init(KEY_SIZE, random);
            SecretKey newKey = keyGenerator.generateKey();
            if (!prefs.edit().putString(KEY_PREFERENCE_NAME, Base64.encodeToString(newKey.getEncoded(), Base64.NO_WRAP)).commit())
                throw new GeneralSecurityException("The key could not be saved");
            secretKey = newKey;
        }
        return secretKey;
    }

    /**
     * The callers of encrypt and decrypt hand over no context, so the application is taken from
     * the process's ActivityThread.
     */
    private static Context getCurrentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "No current application", e);
            return null;
        }
    }
}
