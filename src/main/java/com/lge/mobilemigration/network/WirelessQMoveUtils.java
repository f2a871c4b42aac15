package com.lge.mobilemigration.network;

import android.os.Build;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;

public class WirelessQMoveUtils {

    /**
     * Returns the parts baseName0, baseName1, ... that stand beside baseName in dir, in the order
     * of their number, stopping at the first missing one. Null when dir can't be listed.
     */
    public static ArrayList<File> getSubfileList(String dir, String baseName) {
        File directory = new File(dir);
        if (!directory.isDirectory()) {
            return null;
        }
        ArrayList<File> list = new ArrayList<File>();
        for (int i = 0; ; i++) {
            File part = new File(directory, baseName + i);
            if (!part.isFile()) {
                break;
            }
            list.add(part);
        }
        return list;
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or null.
     */
    public static String getWifiLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getBrandName() {
        return Build.BRAND;
    }

    public static String getModelName() {
        return Build.MODEL;
    }
}
