/*
 * Encrypts and decrypts data with AES, either as in-memory byte arrays through javax.crypto or as
 * whole files through the native com.lge.bnr.utils.jni.Crypto class, and offers SHA-1 digests and
 * hex conversion helpers. The public encrypt/decrypt overloads fill in defaults and funnel into
 * one of two private doEncrypt methods. Byte arrays go through setupCrypto, which picks the cipher
 * transformation and key derivation by level. Files go through validateParams and then the native
 * call. Integer error codes index ERRCODE_DESC, and every failure surfaces as a BnRException with
 * CRYPTO_ERROR.
 */
package com.lge.bnr.utils;

import android.util.Log;

import java.io.File;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto {
    public static final int DEFAULT_ENC_LEVEL = 1;
    public static final int ENCRYPT_LEVEL_LOW = 0;    // length = 128 bit
    public static final int ENCRYPT_LEVEL_MID = 1;    // length = 256 bit
    public static final int ENCRYPT_LEVEL_HIGH = 2;   // length = 512 bit

    public static final int ERRCODE_NO_ERROR = 0;
    public static final int ERRCODE_INVALID_ENCRYPT_LEVEL = 1;
    public static final int ERRCODE_USER_KEY_REQUIRED = 2;
    public static final int ERRCODE_INPUTFILE_REQUIRED = 3;
    public static final int ERRCODE_OUTPUTFILE_REQUIRED = 4;
    public static final int ERRCODE_CRYPTO_FAIL_INIT_ENCCTX = 5;
    public static final int ERRCODE_CRYPTO_FAIL_READ_INPUT = 6;
    public static final int ERRCODE_CRYPTO_FAIL_WRITE_OUTPUT = 7;
    public static final int ERRCODE_CRYPTO_FAIL_ENCRYPT = 8;
    public static final int ERRCODE_CRYPTO_FAIL_DECRYPT = 9;
    public static final int ERRCODE_FAIL_LOAD_LIB = 10;

    /**
     * 10 * 1024 * 1024 = 10485760 bytes, the largest array the byte-array doEncrypt accepts in
     * either direction.
     */
    private static final int MAX_ENC_DATA_LEN = 10 * 1024 * 1024;

    private static final String DEF_ENCRYPT_ALGORITHM_AES = "AES";
    /**
     * Index of the "Undefined Error" entry, so ERRCODE_DESC needs exactly ERRCODE_MAX + 1 entries,
     * ordered to match the ERRCODE_ constants.
     */
    private static final int ERRCODE_MAX = 11;
    private static final String TAG = "Crypto";
    private static final int BUF_MAX = 4096;
    private static final String[] ERRCODE_DESC = {
        "No Error",
        "Invalid Encryption Level",
        "User Key Required",
        "Input file required",
        "Output file required",
        "Failed to initialize encryption context",
        "Failed to read from input file",
        "Failed to write to output file",
        "Failed to Encrypt",
        "Failed to Decrypt",
        "Failed to load Crypto native library",
        "Undefined Error"};

    private static final String DEFAULT_ENC_KEY;
    private static final String[] HASH_ALGORITHM;
    private static final String DEF_HASH_ALGORITHM_SHA1;
    private static final String[] ENCRYPT_ALGORITHM;
    private static final String HEXES = "0123456789ABCDEF";

    private static Crypto singleton = new Crypto();
    private static AlgorithmParameterSpec paramSpec = null;

    static {
        // A name-based UUID built from the class name's bytes, so the default password string is
        // the same on every run and device that loads this class.
        DEFAULT_ENC_KEY = UUID.nameUUIDFromBytes(Crypto.class.getName().getBytes()).toString();
        // Indexed by encryption level (LOW, MID, HIGH), like ENCRYPT_ALGORITHM, so both arrays
        // must keep three entries in level order.
        HASH_ALGORITHM = new String[] { "SHA-1", "SHA-256", "SHA-512" };
        DEF_HASH_ALGORITHM_SHA1 = "SHA-1";
        ENCRYPT_ALGORITHM = new String[] { "AES/ECB/PKCS5Padding", "AES/ECB/PKCS5Padding", "AES/CBC/PKCS5Padding" };
    }

    public static byte[] getEncodedValue(final String value) throws BnRException {
        if (value == null || value.length() == 0) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM, "Can't get encoded value from null.");
        }

        // Hashes the platform-default-charset bytes of the string; getMD returns null on failure,
        // which becomes a BnRException here.
        byte[] resultBytes = getMD(value.getBytes(), DEF_HASH_ALGORITHM_SHA1);
        if (resultBytes == null) {
            throw new BnRException(BnRErrorCode.CRYPTO_ERROR, "Fail to get encoded value");
        }
        return resultBytes;
    }

    public static String convertBytesToHexStr(final byte[] buf) {
        String result = null;
        if (buf != null) {
            StringBuilder hex = new StringBuilder(2 * buf.length);
            for (final byte b : buf) {
                // High nibble first, then low nibble; for example byte 0x3C appends '3' then 'C'.
                hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
            }
            result = hex.toString();
        }
        // A null buffer is logged and returned as null rather than throwing.
        Log.i(TAG, "convertBytesToHexStr : " + result);
        return result;
    }

    public static byte[] convertHexStrToBytes(final String str) {
        Log.i(TAG, "convertHexStrToBytes : " + str);
        int length = str.length();
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            // Two hex characters make one byte, for example "3C" gives (3 << 4) + 12 = 60.
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return bytes;
    }

    public static String getErrorMessage(int errCode) {
        // Codes outside 0..11 fall back to index 11, so 42 yields "Undefined Error".
        return ((errCode <= ERRCODE_MAX) && (errCode >= 0)) ? ERRCODE_DESC[errCode] : ERRCODE_DESC[ERRCODE_MAX];
    }

    public byte[] encrypt(byte[] src, int encryptionLevel, String entropyPassword) throws BnRException {
        return doEncrypt(src, encryptionLevel, entropyPassword, null, true);
    }

    public byte[] encrypt(byte[] src) throws BnRException {
        // Defaults to level 1 (MID), which selects SHA-256 for the key and AES/ECB/PKCS5Padding as
        // the cipher.
        return encrypt(src, 1, DEFAULT_ENC_KEY);
    }

    public byte[] encrypt(byte[] src, byte[] key) throws BnRException {
        // With a raw key the level is fixed at 0, so setupCrypto copies the first 16 bytes of key
        // (16 << 0) into the AES key.
        return doEncrypt(src, 0, null, key, true);
    }

    public byte[] decrypt(byte[] src, int encryptionLevel, String entropyPassword) throws BnRException {
        return doEncrypt(src, encryptionLevel, entropyPassword, null, false);
    }

    public byte[] decrypt(byte[] src) throws BnRException {
        return decrypt(src, 1, DEFAULT_ENC_KEY);
    }

    public byte[] decrypt(byte[] src, byte[] key) throws BnRException {
        return doEncrypt(src, 0, null, key, false);
    }

    public int encryptFile(String inFilename, String outFilename, int encryptionLevel, String entropyPassword) throws BnRException {
        return doEncrypt(inFilename, outFilename, encryptionLevel, entropyPassword, true);
    }

    public int encryptFile(String inFilename, String outFilename) throws BnRException {
        return encryptFile(inFilename, outFilename, 1, DEFAULT_ENC_KEY);
    }

    public int decryptFile(String inFilename, String outFilename, int encryptionLevel, String entropyPassword) throws BnRException {
        return doEncrypt(inFilename, outFilename, encryptionLevel, entropyPassword, false);
    }

    public int decryptFile(String inFilename, String outFilename) throws BnRException {
        return decryptFile(inFilename, outFilename, 1, DEFAULT_ENC_KEY);
    }

    private static int doEncrypt(String inFilename, String outFilename, int encryptionLevel, String entropyPassword, boolean isEncrypt) throws BnRException {
        // Parameters are checked before the native call, so an invalid level or missing input
        // never reaches native code.
        int errCode = validateParams(inFilename, outFilename, entropyPassword, encryptionLevel);
        if (errCode == ERRCODE_NO_ERROR) {
            if (isEncrypt) {
                errCode = com.lge.bnr.utils.jni.Crypto.encrypt(encryptionLevel, entropyPassword, inFilename, outFilename);
            } else {
                errCode = com.lge.bnr.utils.jni.Crypto.decrypt(encryptionLevel, entropyPassword, inFilename, outFilename);
            }
        }

        // A nonzero code from validation or from the native call is mapped to its description and
        // thrown.
        if (errCode != ERRCODE_NO_ERROR) {
            Log.i(TAG, "doEncrypt :: [" + errCode + "] " + getErrorMessage(errCode));
            throw new BnRException(BnRErrorCode.CRYPTO_ERROR, getErrorMessage(errCode));
        }
        // Even a zero code is not trusted alone; the output file must exist afterwards or the call
        // fails.
        if (!(new File(outFilename)).exists()) {
            Log.i(TAG, "doEncrypt :: File does not created because of error");
            throw new BnRException(BnRErrorCode.CRYPTO_ERROR, "File does not created because of error");
        }
        return errCode;
    }

    private static int validateParams(String src, String targetPath, String entropyPassword, int encryptionLevel) {
        int errCode = ERRCODE_NO_ERROR;

        // Checks run in a fixed order and only the first failing rule's code is returned, so a bad
        // level hides a missing password.
        if (encryptionLevel > ENCRYPT_LEVEL_HIGH || encryptionLevel < ENCRYPT_LEVEL_LOW) {
            errCode = ERRCODE_INVALID_ENCRYPT_LEVEL;
        } else if (isEmptyString(entropyPassword)) {
            errCode = ERRCODE_USER_KEY_REQUIRED;
        } else if (isEmptyString(src) || !new File(src).exists()) {
            errCode = ERRCODE_INPUTFILE_REQUIRED;
        } else if (isEmptyString(targetPath)) {
            errCode = ERRCODE_OUTPUTFILE_REQUIRED;
        }

        return errCode;
    }

    private static byte[] doEncrypt(byte[] src, int encryptionLevel, String entropyPassword, byte[] key, boolean es) throws BnRException {
        byte[] encrypted = (byte[]) null;

        // The size limit is checked before any key setup, so oversized input fails without
        // building a Cipher.
        if (src.length > MAX_ENC_DATA_LEN) {
            String message = String.format("Too big data to encrypt or decrypt. Data length cannot exceed %d bytes", MAX_ENC_DATA_LEN);
            throw new BnRException(BnRErrorCode.CRYPTO_ERROR, message);
        }

        // At least one key source is required; when both are given, setupCrypto uses the raw key
        // and ignores the password.
        if (entropyPassword == null && key == null) {
            throw new BnRException(BnRErrorCode.CRYPTO_ERROR, "User key required");
        }

        Cipher crypto = setupCrypto(entropyPassword, key, es, encryptionLevel);
        try {
            // doFinal processes the whole array in one pass, which is why the size limit above
            // applies.
            encrypted = crypto.doFinal(src);
        } catch (IllegalBlockSizeException e) {
            Log.e(TAG, "failed to encrypt string", e);
            throw new BnRException(BnRErrorCode.CRYPTO_ERROR, e.getMessage());
        } catch (BadPaddingException e) {
            Log.e(TAG, "failed to encrypt string", e);
            throw new BnRException(BnRErrorCode.CRYPTO_ERROR, e.getMessage());
        }

        return encrypted;
    }

    private SecretKeySpec newKeySpec(String keyStr, int level) {
        // Hashes the string with the level's digest (SHA-1, SHA-256 or SHA-512) and wraps the
        // digest as an AES key.
        byte[] bytes = getMD(keyStr.getBytes(), HASH_ALGORITHM[level]);
        return new SecretKeySpec(bytes, DEF_ENCRYPT_ALGORITHM_AES);
    }

    private SecretKeySpec newKeySpec(byte[] key) {
        return new SecretKeySpec(key, DEF_ENCRYPT_ALGORITHM_AES);
    }

    private static Cipher setupCrypto(String entropyPassword, byte[] key, boolean es, int level) throws BnRException {
        Cipher c = null;

        try {
            // The level indexes ENCRYPT_ALGORITHM directly, so an out-of-range level throws here
            // and is wrapped by the catch below.
            c = Cipher.getInstance(ENCRYPT_ALGORITHM[level]);
            byte[] keyBytes = null;

            if (key == null) {
                // Password keys are the level's digest of the password bytes. If getMD returns
                // null, the SecretKeySpec constructor rejects it and the catch turns that into a
                // BnRException.
                keyBytes = getMD(entropyPassword.getBytes(), HASH_ALGORITHM[level]);
            } else {
                // Key length doubles per level: 16 bytes at level 0, 32 at level 1, 64 at level 2.
                int keyLen = 16 << level;
                keyBytes = new byte[keyLen];

                // Longer keys are truncated to keyLen. Shorter keys are copied in full and the
                // rest of the new array stays zero, so a 10-byte key at level 0 leaves bytes
                // 10..15 as 0.
                if (keyLen <= key.length) {
                    System.arraycopy(key, 0, keyBytes, 0, keyLen);
                } else {
                    System.arraycopy(key, 0, keyBytes, 0, key.length);
                    keyBytes[key.length] = 0;
                }
            }

            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, DEF_ENCRYPT_ALGORITHM_AES);
            int mode = (!es ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE);

            if (level == ENCRYPT_LEVEL_HIGH) {
                // Only the HIGH level uses CBC, so only it passes the shared static paramSpec to
                // init.
                c.init(mode, keySpec, paramSpec); //ENCRYPT_LEVEL_HIGH needs KeySpec and AlgorithmParameterSpec
            } else {
                c.init(mode, keySpec); //ENCRYPT_LEVEL_LOW, ENCRYPT_LEVEL_MID needs only KeySpec
            }
        } catch (Exception e) {
            Log.e(TAG, getErrorMessage(ERRCODE_CRYPTO_FAIL_INIT_ENCCTX), e);
            throw new BnRException(BnRErrorCode.CRYPTO_ERROR, e, getErrorMessage(ERRCODE_CRYPTO_FAIL_INIT_ENCCTX));
        }

        return c;
    }

    private static byte[] getMD(byte[] buffer, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // digest hashes the whole buffer in one call; each call gets a fresh MessageDigest, so
            // no digest state is shared between calls.
            byte[] rst = md.digest(buffer);
            return rst;
        } catch (Exception e) {
            Log.w(TAG, "Failed to get md : " + e.getMessage());
        }
        return null;
    }

    private static boolean isEmptyString(String s) {
        return ((s == null) || (s.length() == 0));
    }

    public static Crypto getInstance() {
        // The singleton is created eagerly at class load, so this synchronized null check only
        // recreates it if the field has been cleared.
        synchronized (Crypto.class) {
            if (singleton == null) {
                singleton = new Crypto();
            }
        }
        return singleton;
    }

    private Crypto() {
    }
}
