package com.lge.bnr.log;

import android.os.SystemProperties;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BNRLog {
    private static final String TAG = "[LGBackup]";

    // method position. 0:Log method and 1:(method other than real method)
    private static final int REAL_METHOD_POS = 2;

    /**
     * Stays 0 until setUiThreadHashCode runs. Threads are matched by the hash code of their Thread
     * object.
     */
    private static int sMainHashCode = 0;	

    private static StringBuffer sLogData = new StringBuffer();

    private static final String LOG_FILE = "log.txt";
    private static final String LOG_FILE_PATH = "/data/data/com.lge.bnr/files/";


    /**
     * Appends msg to the in-memory buffer and writes the whole buffer to log.txt. Errors are
     * printed, not thrown.
     */
    public static void show ( String msg ) {
        FileOutputStream fos = null;
        try {		
            if(!new File(LOG_FILE_PATH).exists()) {
                new File(LOG_FILE_PATH).mkdirs();
            }	
            // Opened without append, so the file is truncated and rewritten with every message
            // buffered since the last closeLog.
            fos = new FileOutputStream(LOG_FILE_PATH+LOG_FILE);
            sLogData.append(msg + "\n");
            fos.write(sLogData.toString().getBytes());
            fos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if( fos != null  ) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private static String prefix ()
    {	    	
        Throwable th;
        th = new Throwable();


        String threadName = (sMainHashCode == Thread.currentThread().hashCode()) ? "MAIN" : Thread.currentThread().getName();

        StackTraceElement[] stackBuf = th.getStackTrace();
        // Index 2 skips prefix() and the wrapper that called it. prefix() must therefore be called
        // directly from a wrapper for the caller's line to show.
        StackTraceElement method = stackBuf[REAL_METHOD_POS];

        StringBuffer buf = new StringBuffer();
        // Example result: "[Thread:MAIN] [Line:42] [Foo.java:bar] ".
        buf.append ( "[" + "Thread:" + threadName + "] " )
        .append ( "[" + "Line:" + method.getLineNumber() + "] " )
        .append ( "[").append( method.getFileName()).append(":").append( method.getMethodName() ).append( "] " );

        return buf.toString();
    }

    public static void setUiThreadHashCode ( int hashCode )
    {
        sMainHashCode = hashCode;
    }


    public static void closeLog() {	
        // Empties only the in-memory buffer; log.txt keeps its content until the next show.
        BNRLog.sLogData.setLength(0);
    }	


    /**
     * @param msg message to print on non-user builds
     */
    public static void hiddenPrivacyLog( String msg )
    {
        String type = SystemProperties.get("ro.build.type", "");

        // An empty build type, or any type other than "user" in any case, lets the message
        // through.
        if ( !("user".equals(type!=null ? type.toLowerCase() : type)) )
            Log.v(TAG, prefix() + msg );
    }

    /**Log wrapper. Refer android.util.Log
     * @param msg
     */
    public static void d( String msg )
    {
        Log.d(TAG, prefix() + msg );		
    }

    /**Log wrapper. Refer android.util.Log
     * @param tag
     * @param msg
     */
    public static void d( String tag, String msg )
    {   	
        Log.d( tag, prefix() + msg  );	
    }

    /**Log wrapper. Refer android.util.Log
     * @param msg
     */
    public static void e( String msg )
    {
        Log.e(TAG, prefix() + msg );		
    }


    /**Log wrapper. Refer android.util.Log
     * @param msg
     * @param e
     */
    public static void e( String msg, Throwable e )
    {
        Log.e(TAG, prefix() + msg , e );		
    }

    /**Log wrapper. Refer android.util.Log
     * @param tag
     * @param msg
     */
    public static void e( String tag, String msg )
    {  	
        Log.e( tag, prefix() + msg );
    }
 /**Log wrapper. Refer android.util.Log
     * @param tag
     * @param msg
     */
    public static void i( String tag, String msg )
    {  
    	Log.d( tag, prefix() + msg  );
    }      

    /**Log wrapper. Refer android.util.Log
     * @param msg
     */
    public static void i( String msg )
    {  
        Log.i(TAG, prefix() + msg  );
    }      

    /**Log wrapper. Refer android.util.Log
     * @param msg
     */
    public static void w( String msg )
    {  
        Log.w(TAG, prefix() + msg  );
    }

    /**Log wrapper. Refer android.util.Log
     * @param tag
     * @param msg
     */
    public static void w( String tag, String msg )
    {
    	Log.d( tag, prefix() + msg  );
    }

    /**Log wrapper. Refer android.util.Log
     * @param msg
     */
    public static void v( String msg )
    {
    	Log.v(TAG, prefix() + msg  );
    }

    /**Log wrapper. Refer android.util.Log
     * @param tag
     * @param msg
     */
    public static void v( String tag, String msg )
    {
    	Log.v( tag, prefix() + msg  );
    }

}
