/*
 * Holds per-device migration settings in static fields, so every instance and every static caller
 * reads the same values: contacts account types, a lunar-date flag, calendar account types and
 * display names, voice memo paths and extensions, and a message URI with a column map.
 * Constructing an instance resets all of them and seeds the contacts list with three default
 * account types. The instance setters then append values, skipping duplicates, and the static
 * getters return the live collections. Values must therefore be loaded after construction, because
 * a later construction wipes whatever was loaded before.
 */
package com.lge.mobilemigration.model.pims.utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class manages specific device configuration.<br>
 * i.e. Account type of Contacts/Calendar, Path Type of VoiceMemo, and so on.
 *
 */
public class PimConfig {
    /**
     * The getters hand out this list itself rather than a copy, so a caller that changes it
     * changes the shared configuration.
     */
    private static ArrayList<String> sContactsAccountTypeList = new ArrayList<String>();
    private static boolean sContactsSupportLunar = false;
    private static ArrayList<String> sCalendarAccountTypeList = new ArrayList<String>();
    private static ArrayList<String> sCalendarDisplaynameList = new ArrayList<String>();
    private static ArrayList<String> sVoicememoPathList = new ArrayList<String>();
    private static ArrayList<String> sVoicememoExtList = new ArrayList<String>();
    private static String sMessageUri = null;
    private static HashMap<String, String> sMessageColumnMap = new HashMap<String, String>();

    /**
     * Although this is an instance constructor, it clears shared static state, so creating a
     * second PimConfig throws away everything loaded through the first.
     */
    public PimConfig() {
        sContactsAccountTypeList.clear();
        sContactsAccountTypeList.add("com.google");
        sContactsAccountTypeList.add("com.osp.app.signin");
        sContactsAccountTypeList.add("com.android.nttdocomo");
        sContactsSupportLunar = false;
        
        sCalendarAccountTypeList.clear();
        sCalendarDisplaynameList.clear();
        
        sVoicememoPathList.clear();
        sVoicememoExtList.clear();
        
        sMessageColumnMap.clear();
        sMessageUri = null;
    }
    
    public static ArrayList<String> getContactsAccountTypeList() {
        return sContactsAccountTypeList;
    }
    
    /**
     * A value that is already present is ignored, so the list stays free of duplicates and keeps
     * first-insertion order; the other list setters follow the same rule.
     */
    public void setContactsAccountType(String accountType) {
        if (!sContactsAccountTypeList.contains(accountType)) {
            sContactsAccountTypeList.add(accountType);
        }
    }
    
    public static boolean getContactsSupportLunar() {
        return sContactsSupportLunar;
    }
    
    public void setContactsSupportLunar(boolean supportlunar) {
        sContactsSupportLunar = supportlunar;
    }
    
    public static ArrayList<String> getCalendarAccountTypeList() {
        return sCalendarAccountTypeList;
    }
    
    public void setCalendarAccountType(String accountType) {
        if (!sCalendarAccountTypeList.contains(accountType)) {
            sCalendarAccountTypeList.add(accountType);
        }
    }
    
    public static ArrayList<String> getCalendarDisplaynameList() {
        return sCalendarDisplaynameList;
    }
    
    public void setCalendarDisplayname(String displayName) {
        if (!sCalendarDisplaynameList.contains(displayName)) {
            sCalendarDisplaynameList.add(displayName);
        }
    }
    
    public static ArrayList<String> getVoicememoPathList() {
        return sVoicememoPathList;
    }
    
    public void setVoicememoPath(String path) {
        if (!sVoicememoPathList.contains(path)) {
            sVoicememoPathList.add(path);
        }
    }
    
    public static ArrayList<String> getVoicememoExtList() {
        return sVoicememoExtList;
    }
    
    public void setVoicememoExt(String ext) {
        if (!sVoicememoExtList.contains(ext)) {
            sVoicememoExtList.add(ext);
        }
    }
    
    public static String getMessageUri() {
        return sMessageUri;
    }
    
    public static void setMessageUri(String uri) {
        sMessageUri = uri;
    }
    
    public static HashMap<String, String> getMessageColumn() {
        return sMessageColumnMap;
    }

    /**
     * Parses comma-separated key:value pairs and merges them into the map, so "a:b,c:d" adds a=b
     * and c=d. A piece without exactly one colon, such as "x" or "a:b:c", is skipped. Existing
     * keys are overwritten, and entries from earlier calls stay in the map.
     */
    public static void setMessageColumn(String columns) {
        if (columns != null) {
            String[] columnArray = columns.split(",");
            for (int i = 0; i < columnArray.length; i++) {
                String[] columnKeyValue = columnArray[i].split(":");
                if (columnKeyValue.length == 2) {
                    sMessageColumnMap.put(columnKeyValue[0], columnKeyValue[1]);
                }
            }
        } else {
            // Passing null is the only way shown to empty the map apart from the constructor.
            sMessageColumnMap.clear();
        }
    }

    @Override
    public String toString() {
        // Joins only the five lists, with nothing between them but each element's trailing comma;
        // the lunar flag, message URI and column map are left out.
        return convertArrayListToString(sContactsAccountTypeList)
        + convertArrayListToString(sCalendarAccountTypeList)
        + convertArrayListToString(sCalendarDisplaynameList)
        + convertArrayListToString(sVoicememoPathList)
        + convertArrayListToString(sVoicememoExtList);
    }

    /**
     * Writes each element followed by a comma, so [a, b] gives "a,b," and an empty list gives "".
     */
    private String convertArrayListToString(ArrayList<String> list) {
        if (list != null) {
            StringBuilder strBuilder = new StringBuilder();
            for (String str : list) {
                strBuilder.append(str);
                strBuilder.append(",");
            }
    
            return strBuilder.toString();
        } else {
            return null;
        }
    }
}
