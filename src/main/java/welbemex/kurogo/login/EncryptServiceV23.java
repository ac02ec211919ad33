/*
 * Keeps login tokens in the global shared preferences, encrypted with AES-GCM under a secret key
 * held in the keystore, with one key per authority. onHandleIntent reads the authority ID and
 * token from intent extras and gets or creates the AES key whose keystore alias is the authority's
 * token pref key. It encrypts the token and stores the Base64 ciphertext together with the IV the
 * cipher chose. decryptToken looks up the same alias and the IV saved under TAG plus that pref
 * key, and returns the plaintext or null. The two sides meet only through getOrCreateSecretKey and
 * those two pref entries.
 */
package welbemex.kurogo.login;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.config.AppPrefs;
import app.browser.OptInDialog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@TargetApi(23)
public class EncryptServiceV23 extends IntentService {

    /**
     * Used as the log tag, the intent extra name for the authority ID and the prefix of the pref
     * key holding the IV. It differs from the RSA variant's tag, so the two classes keep separate
     * IV and wrapped-key entries while writing the token under the same pref key.
     */
    public static final String TAG = EncryptServiceV23.class.getSimpleName();

    public EncryptServiceV23() {
        super(TAG);
    }

    /**
     * Returns the AES SecretKey kept in the Android Keystore under the given alias,
     * which is the pref key of the authority ID.
     * The key is created if the alias does not exist yet.
     */
    public static SecretKey getOrCreateSecretKey(String alias) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException, UnrecoverableKeyException {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // have to load it first to be able to check the keystore for contained aliases
        keyStore.load(null);
        // A missing alias gets a newly generated key; an existing alias returns the stored key, so
        // encryption and decryption for one authority reach the same key.
        if (!keyStore.containsAlias(alias)) { // check if the key exist
            // Create a new key with keychain alias
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            /*
             * The key can be used both to encrypt and to decrypt the token,
             * with AES in GCM mode and no padding.
             */
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build());

            return keyGenerator.generateKey();
        }
        // Otherwise, if it exists, return the key
        else {
            // The cast assumes the alias holds a symmetric key, which is so when this method
            // created it.
            return (SecretKey) keyStore.getKey(alias, null);
        }
    }

    /**
     * Decrypts the token with the secret key for the keychain alias
     * using AES/GCM/NoPadding and the stored initialization vector.
     */
    public static String decryptToken(String authority) {
        // get tokenPref
        SharedPreferences tokenPref = AppPrefs.getGlobalPrefs();
        String tokenPrefKey = OptInDialog.prefKeyFor(authority);
        String token = tokenPref.getString(tokenPrefKey, null);

        if (!TextUtils.isEmpty(token)){

            try {
                //cipher to decrypt with encryption mode GCM
                final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

                // get the key
                SecretKey key = getOrCreateSecretKey(tokenPrefKey);
                // get the initialization vector which was used to encrypt the token

                // it was saved in the global pref under tag + tokenpref
                String ivBase64 = tokenPref.getString(TAG + tokenPrefKey, "");
                // GCM cannot be set up without the IV, so an empty or missing entry returns null
                // before any decryption.
                if (TextUtils.isEmpty(ivBase64)) {
                    Log.e(TAG, "failed to retrieve vector " + authority);
                    return null;
                }

                // Init the cipher for decryption and decrypt the base64 encoded token
                GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, Base64.decode(ivBase64, Base64.DEFAULT));
                cipher.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);
                // If the key was just created above, or the ciphertext or IV does not match, the
                // tag check throws a BadPaddingException subclass, which is caught, and null is
                // returned.
                byte[] decryptedToken = cipher.doFinal(Base64.decode(token, Base64.DEFAULT));

                return new String(decryptedToken);
            } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | NoSuchAlgorithmException | IOException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
                e.printStackTrace();
                Log.w(TAG, "failed to decrypt " + e.getMessage());
            }
            Log.e(TAG, "decryption error, exception thrown");
            return null;
        } else {
            Log.e(TAG, "failed to decrypt " + authority);
            return null;
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        if (intent.getExtras() == null) {
            Log.e(TAG, "LoginResult is missing data, intent.getExtras() returned null");
            return;
        }

        String authorityID = intent.getExtras().getString(TAG);
        String token = intent.getExtras().getString("loginTokenAPI");

        if (TextUtils.isEmpty(authorityID) || TextUtils.isEmpty(token)) {
            Log.e(TAG, "LoginResult is missing data, not saving the token");
            return;
        }

        getApplicationContext();
        String tokenPrefKey = OptInDialog.prefKeyFor(authorityID);

        // encrypt the token with the keychain secret
        // the token needs to be decrypted with the same keychain alias
        String encryptedString = null;
        // The two keystore-specific catches come before the InvalidKeyException catch because both
        // are its subclasses, and Java rejects a subclass catch placed after its superclass.
        try {
            SecretKey key = getOrCreateSecretKey(tokenPrefKey);

            // encrypt the token with encryption mode GCM and base64 encoding

            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher supplies one; it has to be read back and saved below,
            // or the token could not be decrypted.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encryptedString = Base64.encodeToString(cipher.doFinal(token.getBytes()), Base64.DEFAULT);

            // get the initialization vector and put it in the global shared prefs
            // under the tag followed by tokenPrefKey

            byte[] iv = cipher.getIV();
            // The IV and the ciphertext go on one editor and are applied together, so both entries
            // are written in the same apply.
            SharedPreferences.Editor editor = AppPrefs.getGlobalPrefs().edit();
            editor.putString(TAG + tokenPrefKey, Base64.encodeToString(iv, Base64.DEFAULT));
            // and finally add the login token
            editor.putString(tokenPrefKey, encryptedString).apply();

        }   catch (UserNotAuthenticatedException e) {
            Log.w(TAG, "failed to encrypt " + e.getMessage());
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.w(TAG, "failed to encrypt " + e.getMessage());
        } catch (BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException |  NoSuchAlgorithmException | InvalidKeyException e) {
            Log.w(TAG, "failed to encrypt " + e.getMessage());
            // Algorithm, padding and key failures are rethrown unchecked, while the keystore and
            // I/O failures below are only logged.
            throw new RuntimeException(e);
        } catch (IOException | CertificateException | UnrecoverableKeyException | InvalidAlgorithmParameterException | NoSuchProviderException e) {
            e.printStackTrace();
            Log.w(TAG, "failed to encrypt " + e.getMessage());
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        // The string is still empty only when one of the caught failures happened before it was
        // assigned.
        if (TextUtils.isEmpty(encryptedString)){
            Log.w(TAG, "failed to encrypt " + authorityID);
            return;
        }

        AppPrefs.getGlobalPrefs().edit()
                .putString(OptInDialog.prefKeyFor(authorityID), encryptedString)
                .apply();
    }
}
