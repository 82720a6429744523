/*
 * Stores string values in shared preferences in an encrypted, self-describing form, with typed
 * boolean, double and integer wrappers built on top. getInstance picks a mode once from the
 * available algorithms and the OS level. setSecurityValue encrypts with that mode's key and writes
 * a Base64 blob tagged with its type. getSecurityValue parses the tag, fetches the matching key,
 * decrypts, and rewrites the entry when its tag differs from the current mode, so plain-text or
 * non-string entries are migrated on read.
 */
package com.Allabex.Shared;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.Allabex.Shared.Generated.KeyValueStorage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityKeyValueStorageImpl extends KeyValueStorageImpl {

    /**
     * Mode used for every write; on reads, the key is chosen from the type tag stored with each
     * value.
     */
    private EncryptionType encryptionType;

    // Fixed 128-bit AES key used where the Android key store is not available
    private final static byte[] fixedKeyBytes = {(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0,(byte)0};

    /**
     * Type tags written as the first byte of a stored blob; UNKNOWN marks values with no
     * recognised tag, such as plain text.
     */
    public enum EncryptionType {
        UNKNOWN, NONE, FIXED_KEY_AES, KEY_STORE_AES;

        public final byte getByteValue() {
            switch (this) {
                case NONE:
                    return 0x00;
                case FIXED_KEY_AES:
                    return 0x01;
                case KEY_STORE_AES:
                    return 0x02;
            }
            return (byte)0xFF;
        }

        /**
         * Any byte other than 0x00 to 0x02, including the 0xFF that UNKNOWN writes, decodes to
         * UNKNOWN.
         */
        static EncryptionType fromByteValue(byte value) {
            switch (value) {
                case 0x00:
                    return NONE;
                case 0x01:
                    return FIXED_KEY_AES;
                case 0x02:
                    return KEY_STORE_AES;
            }
            return UNKNOWN;
        }
    }

    public SecurityKeyValueStorageImpl(Context context, EncryptionType encryptionType) {
        super(context);
        this.encryptionType = encryptionType;
    }

    /**
     * Scans every installed provider's property values for the literal transformation name. If it
     * is found, API levels below 23 get the in-app fixed key, since KeyGenParameterSpec used by
     * createKeyStoreKey needs API 23, and newer levels use a key held in the Android key store.
     * Otherwise values are stored unencrypted.
     */
    public static KeyValueStorage getInstance(Context context) {
        TreeSet<String> algorithms = new TreeSet<String>();
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            for (Map.Entry e : provider.entrySet()) {
                algorithms.add(e.getValue().toString());
            }
        }

        if (algorithms.contains("AES/CBC/PKCS5Padding")) {
            if (Build.VERSION.SDK_INT < 23) {
                return new SecurityKeyValueStorageImpl(context, EncryptionType.FIXED_KEY_AES);
            } else {
                return new SecurityKeyValueStorageImpl(context, EncryptionType.KEY_STORE_AES);
            }
        }
        return new SecurityKeyValueStorageImpl(context, EncryptionType.NONE);
    }

    // Bumps the storage version if needed and loads the Android key store
    private KeyStore loadKeyStore() {
        try {
            // Raises the stored layout version to 100 if it is lower; a higher stored value is
            // left untouched.
            if (super.getInteger("AllabexMapsSecurityStorageVersion", 0) < 100) {
                super.setInteger("AllabexMapsSecurityStorageVersion", 100);
            }

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Generates an AES key inside the Android key store under the alias getKeyForType looks up,
     * restricted to CBC with PKCS7 padding and to encrypt and decrypt use. Returns null if the
     * provider or parameters are rejected.
     */
    @TargetApi(23)
    private static SecretKey createKeyStoreKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                    "AllabexMapsSecurityStorage",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            keyGenerator.init(builder.build());
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * FIXED_KEY_AES gets a new spec over the embedded bytes, and KEY_STORE_AES gets the stored or
     * newly created key store key. NONE, UNKNOWN and any key store failure give null, which
     * callers treat as unable to encrypt or decrypt.
     */
    private SecretKey getKeyForType(EncryptionType type) {
        SecretKey key = null;
        switch (type) {
            case FIXED_KEY_AES: {
                key = new SecretKeySpec(fixedKeyBytes, "AES");
                break;
            }
            case KEY_STORE_AES: {
                KeyStore keyStore = loadKeyStore();
                if (keyStore == null) {
                    return key;
                }

                try {
                    KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry)keyStore.getEntry("AllabexMapsSecurityStorage", null);
                    // On first use on a device no entry exists, so the key is created here; later
                    // calls return the same persisted key.
                    if (keyEntry == null) {
                        return createKeyStoreKey();
                    } else {
                        return keyEntry.getSecretKey();
                    }
                } catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
        return key;
    }

    final class Encrypted {
        public byte[] iv;
        public byte[] data;
        public EncryptionType type;

        public Encrypted(EncryptionType type) {
            this.type = type;
        }

        /**
         * Splits a stored string into type, IV and payload. Example for a key store value with a
         * 16-byte IV and 32 bytes of ciphertext: byte 0 is 0x02, byte 1 is 16, bytes 2 to 17 are
         * the IV and bytes 18 to 49 the ciphertext, 50 in all, passing the check 50 >= 3 + 16.
         * Returns false on an empty decode or a bad IV header. Text that is not Base64 becomes
         * UNKNOWN with its UTF-8 bytes as data.
         */
        final boolean parseEncrypted(String value) {
            // All currently supported encryption types <type><iv_len><iv><encrypted_data>
            // except no encryption, which doesn't use <iv_len><iv>.
            byte[] valueBytes = null;

            try {
                valueBytes = Base64.decode(value, Base64.DEFAULT);

                if (valueBytes.length <= 0) {
                    return false;
                }

                type = EncryptionType.fromByteValue(valueBytes[0]);
            } catch (Exception e) {
                // If the value can't be decoded, treat it as plain text
                type = EncryptionType.UNKNOWN;
            }

            switch (type) {
                case UNKNOWN: {
                    iv = null;
                    try {
                        data = value.getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        data = null;
                    }
                    break;
                }

                case NONE:
                    iv = null;
                    data = Arrays.copyOfRange(valueBytes, 1, valueBytes.length);
                    break;

                default:
                    // The length byte is signed, so a declared IV longer than 127 bytes reads as
                    // negative and is rejected.
                    int ivLen = valueBytes[1];
                    if (ivLen <= 0) {
                        return false;
                    }

                    // Requiring 3 + ivLen bytes guarantees at least one payload byte after the IV.
                    if (valueBytes.length < 3 + ivLen) {
                        return false;
                    }

                    iv = Arrays.copyOfRange(valueBytes, 2, 2 + ivLen);
                    data = Arrays.copyOfRange(valueBytes, 2 + ivLen, valueBytes.length);
            }
            return true;
        }
    }

    /**
     * Returns null in UNKNOWN mode, when no key is available or on a cipher error, and
     * setSecurityValue answers null by storing plain text. NONE mode returns the value untouched,
     * with no type tag.
     */
    private String encryptValue(String value) {
        if (encryptionType == EncryptionType.UNKNOWN) {
            return null;
        }

        if (encryptionType == EncryptionType.NONE) {
            return value;
        }

        SecretKey key = getKeyForType(encryptionType);
        if (key == null) {
            return null;
        }

        try {
            Cipher cipher = Cipher.getInstance(encryptionType == EncryptionType.FIXED_KEY_AES ? "AES/CBC/PKCS5Padding" : "AES/CBC/PKCS7Padding");
            // No IV is passed, so the cipher generates a random one; getIV returns it so that it
            // can be stored beside the ciphertext for decryption.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            Encrypted encrypted = new Encrypted(encryptionType);
            encrypted.iv = cipher.getIV();
            // AES works in 16-byte blocks, so a 4-byte value such as "true" pads to 16 bytes of
            // ciphertext. With a 16-byte IV, the blob built below is 2 + 16 + 16 = 34 bytes before
            // Base64.
            encrypted.data = cipher.doFinal(value.getBytes("UTF-8"));
            byte[] encryptedBytes = null;
            switch (encrypted.type) {
                case UNKNOWN:
                    encryptedBytes = encrypted.data;
                    break;
                case NONE:
                    encryptedBytes = new byte[encrypted.data.length + 1];
                    encryptedBytes[0] = encrypted.type.getByteValue();
                    System.arraycopy(encrypted.data, 0, encryptedBytes, 1, encrypted.data.length);
                    break;
                default:
                    if (encrypted.iv != null &&
                            encrypted.iv.length != 0 &&
                            encrypted.data != null &&
                            encrypted.data.length != 0) {
                        encryptedBytes = new byte[2 + encrypted.iv.length + encrypted.data.length];
                        encryptedBytes[0] = encrypted.type.getByteValue();
                        encryptedBytes[1] = (byte) encrypted.iv.length;
                        System.arraycopy(encrypted.iv, 0, encryptedBytes, 2, encrypted.iv.length);
                        System.arraycopy(encrypted.data, 0, encryptedBytes, 2 + encrypted.iv.length, encrypted.data.length);
                    }
                    break;
            }
            if (encryptedBytes == null) {
                return null;
            }
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * NONE and UNKNOWN payloads are already UTF-8 text, so no key is needed and null is accepted
     * for it. Encrypted payloads are decrypted with the stored IV, and any cipher exception is
     * printed and turned into null.
     */
    private String decryptValue(SecretKey key, Encrypted encrypted) {
        try {
            if (encrypted.data == null) {
                return null;
            }

            if (encrypted.type == EncryptionType.NONE ||
                    encrypted.type == EncryptionType.UNKNOWN) {
                return new String(encrypted.data, "UTF-8");
            }

            Cipher cipher = Cipher.getInstance(encryptionType == EncryptionType.FIXED_KEY_AES ? "AES/CBC/PKCS5Padding" : "AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encrypted.iv));
            byte[] decryptedBytes = cipher.doFinal(encrypted.data);

            return new String(decryptedBytes, "UTF-8");

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An absent key, or a stored string equal to the default, returns the default at once. A
     * decoded entry whose tag differs from the current mode is rewritten; for example, a fixed-key
     * value read once the mode is KEY_STORE_AES is re-encrypted with the key store key. If the
     * entry holds a non-string preference, getString throws ClassCastException and null is
     * returned, which the typed getters use to migrate such entries.
     */
    @Override
    public String getSecurityValue(String key, String defaultValue) {
        try {
            String storedValue = super.getValue(key, defaultValue);

            // Early out if value was not stored
            if (storedValue.equals(defaultValue)) {
                return defaultValue;
            }

            String value = null;
            Encrypted encrypted = new Encrypted(EncryptionType.UNKNOWN);
            if (encrypted.parseEncrypted(storedValue)) {
                switch (encrypted.type) {
                    case UNKNOWN:
                        // Value is stored as plain text
                        value = storedValue;
                        break;
                    case NONE:
                        // No encryption value is stored as <type><data>
                        value = decryptValue(null, encrypted);
                        break;
                    default: {
                        SecretKey secretKey = getKeyForType(encrypted.type);
                        // Without a key the entry cannot be decrypted, so the default is returned
                        // and the entry is left as stored.
                        if (secretKey == null) {
                            return defaultValue;
                        }
                        value = decryptValue(secretKey, encrypted);
                    }
                }

                // If type does not match current encryption type
                // and value is valid.
                // Reset value with current encryption type.
                if (key != null && encrypted.type != encryptionType && value != null) {
                    setSecurityValue(key, value);
                }
            }
            if (value == null) {
                value = defaultValue;
            }
            return value;
        } catch (ClassCastException e) {
            return null;
        }
    }

    @Override
    public void setSecurityValue(String key, String value) {
        // A null here means nothing could be encrypted, so the value is written as plain text. A
        // later read parses it as UNKNOWN, which differs from the mode, and so encryption is
        // attempted again on the rewrite.
        String encryptedValue = encryptValue(value);
        if (encryptedValue == null) {
            encryptedValue = value;
        }

        super.setValue(key, encryptedValue);
    }

    /**
     * An absent key returns the default's string form, e.g. "false", which parses back to the
     * default. Null means the key holds a non-string value such as setBool writes; if that raw
     * boolean differs from the default, it is replaced by an encrypted string. Example: after
     * setBool(k, true), getSecurityBool(k, false) reads true, clears k, stores "true" securely and
     * returns true.
     */
    public boolean getSecurityBool(String key, boolean defaultValue) {
        String value = getSecurityValue(key, String.valueOf(defaultValue));
        if (value == null) {
            // If this value was previously stored without security
            // now store it with security and return the value
            boolean boolValue = super.getBool(key, defaultValue);
            if (boolValue != defaultValue) {
                clearValue(key);
                setSecurityBool(key, boolValue);
            }
            return boolValue;
        }
        return Boolean.parseBoolean(value);
    }

    public void setSecurityBool(String key, boolean value) {
        setSecurityValue(key, String.valueOf(value));
    }

    /**
     * Same migration as getSecurityBool, but the raw value comes from the float-backed getDouble,
     * so a migrated 0.1 is re-stored as "0.10000000149011612".
     */
    public double getSecurityDouble(String key, double defaultValue) {
        String value = getSecurityValue(key, String.valueOf(defaultValue));
        if (value == null) {
            // If this value was previously stored without security
            // now store it with security and return the value
            double doubleValue = super.getDouble(key, defaultValue);
            if (doubleValue != defaultValue) {
                clearValue(key);
                setSecurityDouble(key, doubleValue);
            }
            return doubleValue;
        }
        // Double.parseDouble throws NumberFormatException for non-numeric text, and nothing here
        // catches it.
        return Double.parseDouble(value);
    }

    public void setSecurityDouble(String key, double value) {
        setSecurityValue(key, String.valueOf(value));
    }

    public int getSecurityInteger(String key, int defaultValue) {
        String value = getSecurityValue(key, String.valueOf(defaultValue));
        if (value == null) {
            // If this value was previously stored without security
            // now store it with security and return the value
            int intValue = super.getInteger(key, defaultValue);
            if (intValue != defaultValue) {
                clearValue(key);
                setSecurityInteger(key, intValue);
            }
            return intValue;
        }
        return Integer.parseInt(value);
    }

    public void setSecurityInteger(String key, int value) {
        setSecurityValue(key, String.valueOf(value));
    }
}
