/*
 * Loads the native BnR library the first time the class is used and exposes its entry points.
 * These start and stop a FIFO-based service with a password, and get, set or remove auth keys by
 * id. The library name depends on the platform version. A failed load is only logged and recorded
 * in initNativeLib, never thrown, so later native calls are not guarded by it.
 */
package com.lge.bnr.utils.jni;

import android.os.Build;
import android.util.Log;

public class BNRD {
    public static int NO_ERROR = 0;
    private static final String NATIVE_LIB = "lgebnr";
    private static final String NATIVE_LIB_L = "lgebnrL";
    private static String sLibName = NATIVE_LIB;
    private static boolean initNativeLib = false;
    private static final String TAG = "jni.BNRD";

    /**
     * Numeric codes start at 1, so value() never returns 0 and is always one more than ordinal().
     */
    public static enum KeyStoreResponse {
       NO_ERROR(1),            // KeyStore action : ok
       LOCKED(2),              // KeyStore action : the keystore is locked.
       UNINITIALIZED(3),       // KeyStore action : the keystore is not initialized.
       SYSTEM_ERROR(4),        // KeyStore action : when some kind of error on keystore
       PROTOCOL_ERROR(5),      // KeyStore action : when something goes wrong in protocol(BnR/keystore)
       PERMISSION_DENIED(6),   // KeyStore action : the caller does not have the permission to access the service.
       KEY_NOT_FOUND(7),       // KeyStore action : the key you request is not exist.
       VALUE_CORRUPTED(8),
       UNDEFINED_ACTION(9),    // KeyStore action : the action of keystore is not defined.
       WRONG_PASSWORD_0(10),
       WRONG_PASSWORD_1(11),
       WRONG_PASSWORD_2(12),
       WRONG_PASSWORD_3(13);

       private int value;

       KeyStoreResponse(int value) {
           this.value = value;
       }

       public int value() {
           return value;
       }
    }

    public static int startService(byte[] password) {
        // Hands the whole array and its length to native code; a null password throws
        // NullPointerException here.
        return initializeFIFO(password, password.length);
    }

    public static int stopService() {
        return finalizeFIFO();
    }

    public static synchronized boolean loadNativeLibrary() {
        // API 22 (Lollipop MR1) and older load lgebnrL; newer releases load lgebnr.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            sLibName = NATIVE_LIB_L;
        } else {
            sLibName = NATIVE_LIB;
        }

        try {
            System.loadLibrary(sLibName);
            Log.e(TAG, "Native Library initialized /system/lib/" + sLibName + ".so ~~~~~~~~");
            initNativeLib = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native lib " + sLibName, e);
            Log.e(TAG, "initNativeLib = " + initNativeLib);
            initNativeLib = false;
        }
        // Reports only the outcome of this attempt; the method can be called again to retry.
        return initNativeLib;
    }

    private static native int initializeFIFO(byte[] password, int len);

    private static native int finalizeFIFO();

    public static native String getAuthKey(String id);

    public static native int setAuthKey(String id, String value);

    public static native int removeAuthKey(String id);

    static {
        // Runs when the class is initialized, so one load attempt always comes before any native
        // method call.
        loadNativeLibrary();
    }
}
