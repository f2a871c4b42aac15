/*
 * Wraps android.util.Log so that every message goes out under one tag, prefixed with the calling
 * class, line number and method. Each logging method creates a Throwable and reads frame POS of
 * its stack trace: frame 0 is the logging method itself and frame 1 is the code that called it.
 * The ENABLE_* flags are constants, all true, so every level is written. getMemberName maps an int
 * back to the name of a field that holds it, so a message can show a code's name next to its
 * value.
 */
package com.lge.mobilemigration.utils;

import android.util.Log;

import java.lang.reflect.Field;

public class MMLog
{
	static public final String TAG = "LGQMove";
	public static final boolean ENABLE_D = true; 
	public static final boolean ENABLE_I = true; 
	public static final boolean ENABLE_W = true;
	public static final boolean ENABLE_E = true;
	public static final boolean ENABLE_V = true;  // verbose
	/**
	 * The value 1 is right only while each log method creates its Throwable itself and is called
	 * directly from the code being logged. A further wrapper helper would make the prefix name
	 * that helper instead.
	 */
	public static final int POS = 1;
	
	
	static public void d(String str)	  
	{
		if ( ENABLE_D )
		{
			StackTraceElement stack = (new Throwable()).getStackTrace()[POS];	
			// Gives output such as "[com.example.Foo|42|run] text".
			String out = "[" + stack.getClassName() + "|" + stack.getLineNumber() + "|" + stack.getMethodName() + "] " + str;
			Log.d(TAG,  out);			
		}
	}

    static public void d(String str, Class<?> cls, String filter, int value)  
    {
        if ( ENABLE_D )
        {
            // Looking up the name first does not shift the frame, because the Throwable is still
            // created in this method. The output then ends like "QMOVE_RECEIVE_MSG(305)".
            String name = getMemberName(cls, filter, value);
            StackTraceElement stack = (new Throwable()).getStackTrace()[POS];   
            String out = "[" + stack.getClassName() + "|" + stack.getLineNumber() + "|" + stack.getMethodName() + "] " + str + name + "(" + value + ")";
            Log.d(TAG,  out);           
        }
    }
    
	static public void w(String str)
	{
		if ( ENABLE_W)
		{
			StackTraceElement stack = (new Throwable()).getStackTrace()[POS];
			String out = "[" + stack.getClassName() + "|" + stack.getLineNumber() + "|" + stack.getMethodName() + "] " + str;
			Log.w(TAG,  out);					
		}
	}

	static public void e(String str) 
	{
		if ( ENABLE_E )
		{
			StackTraceElement stack = (new Throwable()).getStackTrace()[POS];
			String out = "[" + stack.getClassName() + "|" + stack.getLineNumber() + "|" + stack.getMethodName() + "] " + str;
			Log.e(TAG,  out);									
		}

	}

	static public void i(String str)
	{
		if ( ENABLE_I )
		{
			StackTraceElement stack = (new Throwable()).getStackTrace()[POS];
			String out = "[" + stack.getClassName() + "|" + stack.getLineNumber() + "|" + stack.getMethodName() + "] " + str;		
			Log.i(TAG,  out);
		}
	}
	
	static public void v(String str)	
	{
		if (ENABLE_V ) {
			StackTraceElement stack = (new Throwable()).getStackTrace()[POS];
			String out = "[" + stack.getClassName() + "|" + stack.getLineNumber() + "|" + stack.getMethodName() + "] " + str;		
			Log.v(TAG,  out);
		}
		
	}
	
	/**
	 * Reads each declared field of cls as an int, in the order getDeclaredFields returns them.
	 * Fields that cannot be read that way throw and are skipped: instance fields (cls is passed as
	 * the target object), inaccessible private fields, and long, boolean or object fields. The
	 * first match that starts with filter wins, or simply the first match when filter is null or
	 * empty. If some fields match but none has the prefix, the last match is returned, and with no
	 * match at all the result is "Unknown".
	 */
	public static String getMemberName(Class<?> cls, String filter, int value)
    {
        Field[] fields;
        String name = "Unknown";
        try {
            fields = cls.getDeclaredFields();
            if (fields != null) {
                for (Field f : fields) {
                    try {
                        if (f.getInt(cls) == value) {
                            name = f.getName();
                            // For example, with MMConstants, value 300 and filter "QMOVE_",
                            // INDEX_DATA may match first, but the loop keeps going until it
                            // reaches QMOVE_CONNECT_SEARCH_DEVICE_RESULT.
                            if (filter == null || filter.isEmpty() || name.startsWith(filter)) {
                                break;
                            }
                        }                           
                    } catch (Exception e) { };
                }
            }            
        } catch (Exception e) { Log.d(TAG, "e = " + e.getMessage());  e.printStackTrace();}            
        return name;
    }
	
}
