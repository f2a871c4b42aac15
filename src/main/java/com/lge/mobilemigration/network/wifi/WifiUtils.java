/*
 * Static helpers around the Android WifiManager for switching station Wi-Fi, driving the hotspot
 * through reflective calls to methods outside the public SDK, quoting SSIDs, and listing hotspot
 * clients from the kernel ARP table. Each method fetches the WifiManager from the given Context on
 * every call, so nothing is kept between calls. The reflective helpers swallow exceptions and fall
 * back to false, null or 14, so callers must check for those values.
 */
package com.lge.mobilemigration.network.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;

public class WifiUtils {

    /**
     * Enabling first turns station Wi-Fi off before the hotspot is switched on, while disabling
     * leaves station Wi-Fi as it is. Any exception, including a missing method or a security
     * failure, is logged and yields false.
     */
    public static boolean setWifiApEnabled(Context context, WifiConfiguration config, boolean enabled) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            if (enabled) { // disable WiFi before enabling the AP
                wifiManager.setWifiEnabled(false);
            }
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class); // set WiFi AP state
            return (Boolean) method.invoke(wifiManager, config, enabled);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("setWifiApEnabled", "setWifiApEnabled failed !!!!");
        }
        return false;
    }

    /**
     * get WiFi Access Point Configuration.
     */
    public static WifiConfiguration getWifiApConfiguration(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Unlike the other reflective calls, this finds the method by name among the runtime
        // class's declared methods. When no match is found, null is returned without invoking
        // anything.
        Method method = getWifiManagerMethod("getWifiApConfiguration", wifiManager);
        try {
            if (method != null) {
                return (WifiConfiguration) method.invoke(wifiManager);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * for hidden API call
     */
    private static Method getWifiManagerMethod(String methodName, WifiManager wifiManager) {
        // Only methods declared on the concrete class are scanned, non-public ones included, and
        // they are matched by name alone. With overloads, whichever the runtime lists first is
        // returned; the result is null when none matches.
        for (Method m : wifiManager.getClass().getDeclaredMethods()) {
            if (m.getName().equals(methodName)) {
                return m;
            }
        }
        return null;
    }

    /**
     * get Wifi Access Point State(non-public method)
     *
     * @return WIFI_AP_STATE_FAILED = 14 on failure
     */
    public static int getWifiApState(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApState"); // get WiFi AP state
            // The Integer result is unboxed; any failure in lookup or invocation falls through to
            // the 14 below.
            return (Integer)method.invoke(wifiManager);
        } catch (Exception e) {
            Log.e("getWifiApState", "", e);
        }
        return 14; // WIFI_AP_STATE_FAILED
    }

    /*This method calls getWifiState(), which is externally visible**/
    public static int getWifiState(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getWifiState();
    }

    /**
     * make Configuration set SSID Value by converting string to quoted string.
     */
    public static String convertToQuotedString(String aString) {
        // Wraps the value in double quotes, so Home becomes "Home"; a null argument yields the
        // four letters null inside quotes.
        return "\"" + aString + "\"";
    }

    /* remove a substring starting and ending with quote from a string
     */
    public static String removeToQuotedString(String str) {
        int len = str.length();
        // str must be non-null. At least two characters are required, so a lone quote character
        // comes back unchanged. For example "Home" with its quotes becomes Home, while Home
        // without quotes is returned as is.
        if (len > 1 && str.charAt(0) == '"' && str.charAt(len - 1) == '"') {
            return str.substring(1, len - 1);
        }
        return str;
    }

    /**
     * Returns Ip's list of clients connected to the hotspot.
     * Timeout is 1000ms
     * @return List<ClientScanResult> result
     */
    public static ArrayList<ClientScanResult> getClientList(boolean onlyReachables) {
        return WifiUtils.getClientList(onlyReachables, 1000);
    }

    private static ArrayList<ClientScanResult> getClientList(boolean onlyReachables, int reachableTimeout) {
        BufferedReader br = null;
        ArrayList<ClientScanResult> result = null;

        try {
            result = new ArrayList<ClientScanResult>();
            // Each ARP line lists IP address, HW type, Flags, HW address, Mask and Device.
            // Splitting on runs of spaces puts the IP at index 0, the MAC at 3 and the device at
            // 5.
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");

                if ((splitted != null) && (splitted.length >= 4)) {
                    // Basic sanity check
                    String regex = "..:..:..:..:..:..";
                    // The header line splits into IP, address, HW, type, and so on, so its index 3
                    // is type and fails the MAC pattern, which skips it. The dots match any
                    // character, so only the shape is checked.
                    String mac = splitted[3];

                    // columns: IP address, HW type, Flags, HW address, Mask, Device

                    if (mac.matches(regex)) {
                        // Reachability is probed for every matching row even when onlyReachables
                        // is false, so each row can block for up to reachableTimeout ms (1000
                        // through the public overload).
                        boolean isReachable = InetAddress.getByName(splitted[0]).isReachable(reachableTimeout);

                        if (!onlyReachables || isReachable) {
                            result.add(new ClientScanResult(splitted[0], splitted[3], splitted[5], isReachable));
                        }
                    }
                }
            }//while
        } catch (Exception e) {
            // An exception ends the scan, but the rows collected so far are still returned.
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean isWifiEnable(Context context) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public static boolean setWifiEnable(Context context, boolean enable) {
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.setWifiEnabled(enable);
    }
}
