/*
 * Native file encrypt and decrypt by level and password, returning an int that the outer Crypto
 * reads as its ERRCODE values.
 */
package com.lge.bnr.utils.jni;

public class Crypto {
    public static native int encrypt(int encryptionLevel, String entropy, String src, String target);

    public static native int decrypt(int encryptionLevel, String entropy, String src, String target);
}
