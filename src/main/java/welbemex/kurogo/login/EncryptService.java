/*
 * Stores a login token for an authority in the global shared preferences in encrypted form and
 * reads it back. onHandleIntent takes the authority ID and the token from intent extras and makes
 * a fresh 16-byte AES key. It wraps that key with the RSA public key under the keystore alias TAG
 * via rsaEncrypt, then saves the wrapped key and the AES-encrypted token as Base64 under two
 * related pref keys. decryptToken reverses this: rsaDecrypt unwraps the AES key with the private
 * key, and that key then decrypts the token. Both paths call createKeyPair when the alias is
 * missing, and rsaEncrypt depends on the static keyStore that onHandleIntent loads first.
 */
package welbemex.kurogo.login;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.config.AppPrefs;
import app.browser.OptInDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Encrypts a login token with a random AES key, which is itself encrypted
 * with an RSA key pair that is generated upon first use and kept in the Android Keystore.
 */
@TargetApi(21)
public class EncryptService extends IntentService {

    /**
     * Used as the log tag, the keystore alias, the certificate subject name, the intent extra name
     * for the authority ID and the prefix of the pref key holding the wrapped AES key, so changing
     * it makes the keys and prefs already saved unreachable.
     */
    public static final String TAG = EncryptService.class.getSimpleName();

    public EncryptService() {
        super(TAG);
    }

    /**
     * Set by onHandleIntent and read by rsaEncrypt, so it must be loaded before rsaEncrypt runs;
     * decryptToken loads its own local instance instead.
     */
    public static KeyStore keyStore;
    /**
     * Holds the plain AES key from the latest onHandleIntent call after that call returns;
     * decryptToken does not read it and unwraps the stored copy instead.
     */
    public static byte[] key = null;

    // creates new private and public keys for encryption/decryption
    public static void createKeyPair(Context context) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate validity window starts now and ends 30 years later.
        end.add(Calendar.YEAR, 30);
        KeyPairGeneratorSpec spec;
        spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(TAG)
                .setSubject(new X500Principal("CN=" + TAG))
                .setSerialNumber(BigInteger.TEN)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator generator;
        generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(spec);
        // The returned pair is not kept here; rsaEncrypt and rsaDecrypt fetch it from the keystore
        // by the alias TAG.
        generator.generateKeyPair();
    }


    /**
     * Returns the plain token for authority, or null when either pref is empty or any crypto step
     * throws. The wrapped AES key is read from the pref named TAG plus the token's pref key, so
     * both values written by onHandleIntent must be present. The context is only used to build the
     * RSA pair if the alias is missing; a pair created at that point is not the one that wrapped
     * the stored key, so unwrapping fails and null comes back.
     */
    public static String decryptToken(Context context, String authority) {
        // get tokenPref
        SharedPreferences tokenPref = AppPrefs.getGlobalPrefs();
        String tokenPrefKey = OptInDialog.prefKeyFor(authority);
        String token = tokenPref.getString(tokenPrefKey, null);


        // get KeyPref
        String keyPrefKey = TAG + tokenPrefKey;
        String tokenKeyString = tokenPref.getString(keyPrefKey, null);


        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(tokenKeyString)){
            // get keystore
            KeyStore keyStore;

            try {
                // A local keystore is loaded and passed to rsaDecrypt, so this path does not
                // depend on the static field having been set.
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                //generates keys if they are not there
                if (!keyStore.containsAlias(TAG)) {
                    createKeyPair(context);
                }

                // generate cipher to decrypt token
                Cipher cipherAES = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");


                // decrypt key with RSA
                byte[] cipheredKeyBytes = rsaDecrypt(Base64.decode(tokenKeyString, Base64.DEFAULT), keyStore);


                // decrypt token with AES
                SecretKeySpec secretKeySpec = new SecretKeySpec(cipheredKeyBytes, "AES");

                // ECB with PKCS7 padding takes no IV, so the unwrapped key alone is enough to
                // decrypt; the decoded ciphertext is a whole number of 16-byte blocks.
                cipherAES.init(Cipher.DECRYPT_MODE, secretKeySpec);
                byte[] decryptedToken = cipherAES.doFinal(Base64.decode(token, Base64.DEFAULT));
                // The bytes become a String with the platform default charset, matching
                // token.getBytes() on the encrypting side.
                return new String(decryptedToken);



            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | InvalidKeyException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | NoSuchProviderException | UnrecoverableEntryException | InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }

            Log.e(TAG, "decryption error, exception thrown");
            return null;
        } else {
            Log.e(TAG, "no authority or key found " + authority);
            return null;
        }
    }

    /**
     * Unwraps data with the private key stored under alias TAG, which must already exist in the
     * given, loaded keystore. The stream is read one byte at a time into a list and then copied
     * into an array of exact length; for a 16-byte AES key wrapped by rsaEncrypt, the result is
     * those 16 bytes.
     */
    public static byte[] rsaDecrypt(byte[] encrypted, KeyStore keyStore) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(TAG, null);

        Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encrypted), output);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte)nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
        }

        return bytes;
    }

    /**
     * Wraps the given bytes with the public key from the certificate under alias TAG and returns
     * them Base64-encoded. It reads the static keyStore, so that field must already be loaded, as
     * onHandleIntent does, and the alias must hold a key pair.
     */
    public static String rsaEncrypt(byte[] cipheredKeyBytes) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(TAG, null);

        Cipher cipherRSA = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        cipherRSA.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(byteArrayOutputStream, cipherRSA);
        cipherOutputStream.write(cipheredKeyBytes);

        // Closing the stream runs the cipher's final step and writes the RSA block; reading the
        // buffer before close would miss the encrypted output.
        cipherOutputStream.close();

        byte[] tempCipherTextBytes = byteArrayOutputStream.toByteArray();

        return Base64.encodeToString(tempCipherTextBytes, Base64.DEFAULT);
    }

    /**
     * Encrypts and saves one token per intent; with no extras, or with an empty authority ID or
     * token, nothing is written. The authority ID comes from the extra named TAG and the token
     * from loginTokenAPI. Every call makes a new AES key, so saving a token for an authority
     * replaces both its wrapped key and its encrypted token.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // get other extras
        if (extras != null) {
            String authorityID = extras.getString(TAG);
            String token = extras.getString("loginTokenAPI");

            if (TextUtils.isEmpty(authorityID) || TextUtils.isEmpty(token)) {
                Log.e(TAG, "LoginResult is missing data, not saving a token");
                return;
            }

            String encryptedString = null;

            Context context = getApplicationContext();
            String tokenPrefKey = OptInDialog.prefKeyFor(authorityID);
            try {
                // This assigns the static field that rsaEncrypt reads, so it must run before the
                // rsaEncrypt call below.
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                //generates keys if they are not there
                if (!keyStore.containsAlias(TAG)) {
                    createKeyPair(context);
                }
                // get shared prefs
                SharedPreferences tokenPref = AppPrefs.getGlobalPrefs();

                // generates AES symmetric key
                key = new byte[16];
                // Sixteen random bytes give an AES-128 key.
                new SecureRandom().nextBytes(key);

                String cipherTextKey = rsaEncrypt(key);
                // The wrapped key goes under TAG followed by the token pref key, which is the name
                // decryptToken reads it back from.
                tokenPref.edit().putString(TAG + tokenPrefKey, cipherTextKey).apply();

                // decrypt key
                if (key == null) {
                    byte[] cipheredKeyBytes = rsaDecrypt(Base64.decode(cipherTextKey, Base64.DEFAULT), keyStore);
                    key = cipheredKeyBytes;
                }

                // encrypt token with symmetric key

                //Cipher for encrypt AES
                Cipher c = Cipher.getInstance("AES/ECB/PKCS7Padding", "BC");
                SecretKeySpec sks = new SecretKeySpec(key, "AES");
                c.init(Cipher.ENCRYPT_MODE, sks);
                // PKCS7 pads up to the next 16-byte boundary, so a 20-byte token encrypts to 32
                // bytes and a 32-byte token to 48.
                byte[] encryptedBytes = c.doFinal(token.getBytes());
                encryptedString = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

                // store the encrypted token
                tokenPref.edit().putString(tokenPrefKey, encryptedString).apply();


            } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException | BadPaddingException | IllegalBlockSizeException | NoSuchPaddingException | InvalidKeyException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // encryptedString stays null when any step in the try block threw.
            if (encryptedString == null) {
                Log.e(TAG, "failed to encrypt " + authorityID);
                return;
            }

            // get shared prefs to store the encrypted token
            SharedPreferences tokenPreferences = AppPrefs.getGlobalPrefs();
            if (tokenPreferences != null) {
                tokenPreferences.edit().putString(OptInDialog.prefKeyFor(authorityID), encryptedString).apply();
            }
        }
    }
}
