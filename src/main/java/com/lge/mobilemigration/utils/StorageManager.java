/*
 * Builds the device's list of storage volumes. The primary external storage comes first, taken
 * from Environment. Further volumes are parsed from a vold fstab file, or, when no such file
 * exists, found through the app's external media or files directories. Each candidate is typed by
 * setType from keywords in its fstab line or path. searchMounted then marks a volume mounted when
 * its mount-point tail appears in /proc/mounts with a FAT or FUSE file system. The helpers share
 * one VolumeVoList plus the static sTmpVolumeList, which getStorageVolumeList sets first because
 * setType reads it. Read and parse failures surface as MMException with MOUNT_ERROR.
 */
package com.lge.mobilemigration.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageManager extends StorageVolumeVO {

    /**
     * Read once at class load. Parsed mount points are compared against it so the primary volume,
     * already added by setPrimaryStorage, is not listed a second time.
     */
    private static final String PRIMARY_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static final String VOLD_CONF = "/system/etc/vold.fstab";
    private static final String VOLD_CONF_HWI = "/system/etc/external_sd.fstab";
    private static final String VOLD_PREFIX = "dev_mount";
    private static final String MOUNTS = "/proc/mounts";
    /**
     * A single space separates fields in fstab and /proc/mounts lines; inside a character class it
     * also matches runs of spaces.
     */
    private static final String MOUNTS_REGULAR_EXPRESSION = " ";
    private static final String MOUNTS_SUB_EXPRESSION = ":";
    private static final String MOUNTS_VOLD_PREFIX = "/dev/block/vold";
    private static final String MOUNTS_FUSE_PREFIX = "/dev/fuse";
    private static final String MOUNTS_FS_FUSE = "fuse";
    private static final String MOUNTS_FS_TEXFAT = "texfat";
    private static final String MOUNTS_FS_VFAT = "vfat";
    private static final String MOUNTS_FS_EXFAT = "exfat";
    private static final String USB_CHAR_SEQ_CASE_1 = "usb";
    private static final String USB_CHAR_SEQ_CASE_2 = "USB";
    private static final String USB_CHAR_SEQ_CASE_3 = "Usb";
    private static final String USB_CHAR_SEQ_CASE_ZTE = "otg";
    private static final String SDCARD_CHAR_SEQ = "sdcard";
    private static final String SDCARD_CHAR_SEQ_1 = "external";
    private static final String SDCARD_CHAR_SEQ_2 = "extSdCard";
    private static final String SDCARD_CHAR_SEQ_3 = "storage";
    private static final String SDCARD_CHAR_SEQ_HTC = "ext_sd";
    private static final String SDCARD_CHAR_SEQ_SONY = "ext_card";

    /**
     * Indexes into the split fields. In /proc/mounts, index 1 is the mount point and index 2 the
     * file system type; in an fstab dev_mount line, index 2 is the mount point.
     */
    private static final int POSITION_0 = 0;
    private static final int POSITION_1 = 1;
    private static final int POSITION_2 = 2;
    /**
     * Points at the list being built by the current getStorageVolumeList call, so setType can
     * check whether an internal volume is already recorded.
     */
    private static StorageVolumeListVO sTmpVolumeList = null;
    private static int sUsbCnt = 0;

    /**
     * Types volumeVO from keywords in data, which is either an fstab line or a path. A volume
     * already typed INTERNAL_STORAGE is left alone. USB keywords are tested before SD ones, so a
     * line holding both "usb" and "sdcard" gets a USB type. For example, the path
     * "/storage/1234-ABCD" matches "storage" and becomes SD_CARD.
     */
    private static void setType(VolumeVoList tempList, StorageVolumeVO volumeVO, String data) {
        sUsbCnt = 0;

        if (data == null) {
            return;
        }

        if (volumeVO.getType().equals(StorageType.INTERNAL_STORAGE)) {
            return;
        }

        if (data.contains(USB_CHAR_SEQ_CASE_1) || data.contains(USB_CHAR_SEQ_CASE_2)
                || data.contains(USB_CHAR_SEQ_CASE_3) || data.contains(USB_CHAR_SEQ_CASE_ZTE)) {
            // getType(0) returns USB_STORAGE_0 with value 0, which is below SD_CARD's 8. So
            // counter values 0 to 7 map to USB slots, while 8 and above map to SD_CARD or higher
            // and leave the type unchanged.
            if (StorageType.getType(sUsbCnt).value() < StorageType.SD_CARD.value()) {
                volumeVO.setType(StorageType.getType(sUsbCnt));
            }
            sUsbCnt++;
        } else if (data.contains(SDCARD_CHAR_SEQ) || data.contains(SDCARD_CHAR_SEQ_1)
                || data.contains(SDCARD_CHAR_SEQ_2) || data.contains(SDCARD_CHAR_SEQ_3)) {
            volumeVO.setType(StorageType.SD_CARD);
            // Rechecks the first entry, which setPrimaryStorage added. If it is the primary path
            // typed SD_CARD (because Environment reported it removable) and the shared list holds
            // no internal volume yet, it is retyped INTERNAL_STORAGE, since another volume is now
            // SD.
            StorageVolumeVO vVO = tempList.get(POSITION_0);
            if (vVO != null
                    && vVO.getPath().equalsIgnoreCase(PRIMARY_STORAGE_PATH)
                    && vVO.getType().equals(StorageType.SD_CARD)
                    && (sTmpVolumeList.getVolumeByType(StorageType.INTERNAL_STORAGE) == null)) {
                tempList.get(POSITION_0).setType(StorageType.INTERNAL_STORAGE);
            }
        } else {
            // Used when no general keyword matched: two manufacturer checks apply their own SD
            // keyword, and any other line leaves the type unchanged.
            if (Build.MANUFACTURER.equalsIgnoreCase("Sony Ericsson") || Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
                if (data.contains(SDCARD_CHAR_SEQ_SONY)) {
                    volumeVO.setType(StorageType.SD_CARD);
                }
            } else if (Build.MANUFACTURER.equalsIgnoreCase("HTC") && data.contains(SDCARD_CHAR_SEQ_HTC)) {
                volumeVO.setType(StorageType.SD_CARD);
            }
            // The same primary retyping as in the SD branch, applied whether or not a keyword
            // matched here.
            StorageVolumeVO vVO = tempList.get(POSITION_0);
            if (vVO != null
                    && vVO.getPath().equalsIgnoreCase(PRIMARY_STORAGE_PATH)
                    && vVO.getType().equals(StorageType.SD_CARD)
                    && (sTmpVolumeList.getVolumeByType(StorageType.INTERNAL_STORAGE) == null)) {
                tempList.get(POSITION_0).setType(StorageType.INTERNAL_STORAGE);
            }
        }

    }

    /**
     * Removes at most one entry, the first INTERNAL_STORAGE volume not marked mounted. The break
     * also stops the loop before remove(i) shifts the remaining indexes.
     */
    private static void removeUnmountedPrimary(VolumeVoList tempList) {
        for (int i = 0; i < tempList.size(); i++) {
            StorageVolumeVO volumeVO = tempList.get(i);
            if (volumeVO.getType().equals(StorageType.INTERNAL_STORAGE) && !volumeVO.isMounted()) {
                tempList.remove(i);
                break;
            }
        }
    }

    /**
     * Takes the last path segment with its slash (for example "/mnt/media_rw/sdcard1" gives
     * "/sdcard1"). Every listed volume whose path contains it is marked mounted, provided the file
     * system name contains "fat" (vfat, exfat, texfat) or equals "fuse".
     */
    private static void setMounted(String mountPoint, String filesystemType, VolumeVoList tempList) {
        for (StorageVolumeVO volumeVO : tempList) {
            String pathString = mountPoint.substring(mountPoint.lastIndexOf("/"), mountPoint.length());
            if (volumeVO.getPath().contains(pathString)
                    && (filesystemType.contains("fat") || filesystemType.equalsIgnoreCase(MOUNTS_FS_FUSE))) {
                volumeVO.setMounted(true);
            }
        }
    }

    /**
     * Only lines for vold block devices or FUSE are used. Any failure, such as a missing file or a
     * line with fewer than three space-separated fields, becomes MMException(MOUNT_ERROR), and the
     * finally block closes the scanner in every case.
     */
    private static void searchMounted(VolumeVoList tempList) throws MMException {
        Scanner mountsScanner = null;
        try {
            File mounts = new File(MOUNTS);

            try {
                mountsScanner = new Scanner(mounts);
                while (mountsScanner.hasNext()) {
                    String line = mountsScanner.nextLine();
                    if (line.startsWith(MOUNTS_VOLD_PREFIX) || line.startsWith(MOUNTS_FUSE_PREFIX)) {
                        String[] mountFields = line.split(MOUNTS_REGULAR_EXPRESSION);
                        // The primary mount is skipped here because its mounted flag already came
                        // from Environment in setPrimaryStorage.
                        if (!mountFields[POSITION_1].equalsIgnoreCase(PRIMARY_STORAGE_PATH)) {
                            setMounted(mountFields[POSITION_1], mountFields[POSITION_2], tempList);
                        }
                    }
                }
            } catch (Exception e) {
                throw new MMException(ErrorCode.MOUNT_ERROR);
            }
        } finally {
            if (mountsScanner != null) {
                mountsScanner.close();
            }
        }
    }

    /**
     * Parses one dev_mount line. Field 2 is the mount point, cut at the first ':' if there is one;
     * for example "dev_mount sdcard /storage/sdcard1 auto /x" gives "/storage/sdcard1", typed
     * SD_CARD through "sdcard". The line is split on single spaces, so a double space leaves field
     * 2 empty and the line is rejected. A mount point equal to the primary path is dropped.
     */
    private static void searchMountPathList(VolumeVoList tempList, String line) throws MMException {
        StorageVolumeVO volumeVO = new StorageVolumeVO();
        String[] fields = line.split(MOUNTS_REGULAR_EXPRESSION);

        // control and print mount 1-3 value.
        if (Build.MANUFACTURER.equalsIgnoreCase("LGE") && Build.MODEL.contains("120")) {
            String[] fields_exception = new String[3];
            MMLog.w("LGF120 exceptiona case~");

            try {
                fields_exception[POSITION_0] = VOLD_PREFIX;
                fields_exception[POSITION_1] = line.split("/")[POSITION_0].substring(fields_exception[POSITION_0]
                        .length());
                fields_exception[POSITION_2] = line.split("auto")[POSITION_0].substring(fields_exception[POSITION_0]
                        .length() + fields_exception[POSITION_1].length()).trim();
                fields = fields_exception;
            } catch (Exception e) {
                MMLog.e("LGF120 exceptiona case error");
                throw new MMException(ErrorCode.MOUNT_ERROR);
            }
        }

        for (int i = 0; i < fields.length; i++) {
            MMLog.v(fields[i] + "");
        }

        if (fields[POSITION_2].length() > 0) {

            String mountPoint = null;
            if (fields[POSITION_2].contains(MOUNTS_SUB_EXPRESSION)) {
                String[] subfield = fields[POSITION_2].split(MOUNTS_SUB_EXPRESSION);
                mountPoint = new String(subfield[POSITION_0]);
            } else {
                mountPoint = new String(fields[POSITION_2]);
            }

            if (mountPoint.equalsIgnoreCase(PRIMARY_STORAGE_PATH)) {
                MMLog.w("same ENV_PATH path" + PRIMARY_STORAGE_PATH + " mountPoint  " + mountPoint);
                return;
            }

            volumeVO.setPath(mountPoint);
            setType(tempList, volumeVO, line);

            tempList.add(volumeVO);

            MMLog.d("[searchMountPathList]vol = " + volumeVO.getPath() + ", " + volumeVO.getType() + ", "
                    + volumeVO.isMounted());
        } else {
            MMLog.e("parsing error");
            throw new MMException(ErrorCode.MOUNT_ERROR);
        }
    }

    /**
     * Finds at most one secondary volume root from app-specific directories. Each path is cut at
     * the keyword, so "/storage/1234-ABCD/Android/media/app" gives "/storage/1234-ABCD". Entries
     * are walked from last to first, and the first root that differs from the primary path is
     * added before the loop stops. With one entry or fewer, nothing is added.
     */
    private static void findExternalStorage(Context context, VolumeVoList tempList) {
        StorageVolumeVO volumeVO = new StorageVolumeVO();
        File[] fileList = context.getExternalFilesDirs(null);
        String pathKeyword = "/Android/data";

        // From LOLLIPOP on, media directories and their "/Android/media" keyword replace the files
        // directories.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fileList = context.getExternalMediaDirs();
            pathKeyword = "/Android/media";
        }

        if (fileList.length > 1) {
            for (int i = fileList.length - 1; i >= 0; i--) {
                if (fileList[i] != null) {
                    String path = fileList[i].getAbsolutePath();
                    String[] paths = path.split(pathKeyword);
                    if (paths[POSITION_0] != null && !PRIMARY_STORAGE_PATH.equals(paths[POSITION_0])) {
                        MMLog.e("mountPoint = " + paths[POSITION_0]);
                        volumeVO.setPath(paths[POSITION_0]);
                        setType(tempList, volumeVO, paths[POSITION_0]);
                        tempList.add(volumeVO);
                        break;
                    }
                } else {
                    MMLog.e("null == filelist[" + i + "]");
                }
            }
        }

    }

    /**
     * Adds the primary external storage as the first entry of the list built by
     * getStorageVolumeList. It is typed SD_CARD when removable and INTERNAL_STORAGE otherwise, and
     * marked mounted only in state MEDIA_MOUNTED; setType and removeUnmountedPrimary later depend
     * on this entry.
     */
    private static void setPrimaryStorage(VolumeVoList tempList) {
        StorageVolumeVO volumeVO = new StorageVolumeVO();
        String primStorageState = Environment.getExternalStorageState();
        boolean isRemovable = Environment.isExternalStorageRemovable();
        if (isRemovable) {
            volumeVO.setType(StorageType.SD_CARD);
        } else {
            volumeVO.setType(StorageType.INTERNAL_STORAGE);
        }
        if (Environment.MEDIA_MOUNTED.equals(primStorageState)) {
            volumeVO.setMounted(true);
        }
        volumeVO.setPath(new String(PRIMARY_STORAGE_PATH));
        tempList.add(volumeVO);

        MMLog.v("[setPrimaryStorage]path = " + volumeVO.getPath() + ", " + volumeVO.getType() + ", isRemovable = "
                + isRemovable);
    }

    /**
     * Entry point. sTmpVolumeList is set before any parsing because setType queries it.
     */
    public static StorageVolumeListVO getStorageVolumeList(Context context) throws MMException {

        Scanner scanner = null;
        VolumeVoList tempList = new VolumeVoList();
        StorageVolumeListVO volumeList = new StorageVolumeListVO();
        sTmpVolumeList = volumeList;
        boolean isFileReadErrorFound = false;
        boolean isStorageNotFound = false;

        try {
            // File Create and Regular Expression to parsing vold.fstab
            setPrimaryStorage(tempList);
            // Binding the same list object now lets setType's getVolumeByType see entries as they
            // are added during parsing.
            volumeList.setVolumes(tempList);
            File file = null;
            // One manufacturer may keep an alternate fstab, which is used when it exists; every
            // other device reads the standard vold.fstab.
            if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                File external = new File(VOLD_CONF_HWI);
                if (external.exists()) {
                    file = external;
                } else {
                    file = new File(VOLD_CONF);
                }
            } else {
                file = new File(VOLD_CONF);
            }

            if (!file.exists()) {
                isStorageNotFound = true;
                MMLog.e("can not found VOLD_CONF");
            }

            // Without an fstab, devices on KITKAT or later fall back to app-directory discovery
            // and a mount scan, while older ones return only the primary entry. This early return
            // skips removeUnmountedPrimary, so an unmounted primary stays in the list.
            if (isStorageNotFound) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    findExternalStorage(context, tempList);
                    searchMounted(tempList);
                    volumeList.setVolumes(tempList);
                }
                return volumeList;
            } else {
                scanner = new Scanner(file);

                try {
                    Pattern p = Pattern.compile("[" + MOUNTS_REGULAR_EXPRESSION + "]+");
                    Matcher m = null;
                    // Starts true and is cleared once any dev_mount line has been parsed, so it
                    // stays true only for a file with no such lines.
                    isFileReadErrorFound = true;
                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        if (line.startsWith(VOLD_PREFIX)) {
                            searchMountPathList(tempList, line);
                            isFileReadErrorFound = false;
                        } else {
                            m = p.matcher(line);
                            String regularExpressionData = m.replaceFirst("");
                            if (regularExpressionData.startsWith(VOLD_PREFIX)) {
                                searchMountPathList(tempList, regularExpressionData);
                                isFileReadErrorFound = false;
                            }
                        }
                    }

                    // From KITKAT on, every SD_CARD entry parsed from the fstab is removed,
                    // including the primary if it is still typed SD_CARD, while USB entries are
                    // kept. The count is only logged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        int sdcount = getNumberOfStorage(tempList, StorageType.SD_CARD);
                        removeStorageFromVolumeList(tempList, StorageType.SD_CARD);
                        MMLog.v("StorageType.SD_CARD count @ volumelist = " + sdcount + "");
                        // SD card entries were dropped, so the external storage is always looked up again
                        isFileReadErrorFound = true;

                        if (isFileReadErrorFound && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            MMLog.w("2-4 exception case of findExternalStorage from KITKAT");
                            findExternalStorage(context, tempList);
                        }

                    }
                } catch (Exception e) {
                    throw new MMException(ErrorCode.MOUNT_ERROR);
                }

            }
        } catch (Exception e) {
            throw new MMException(ErrorCode.MOUNT_ERROR);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        // Reached only on the fstab path. Mount flags must be set from /proc/mounts before
        // removeUnmountedPrimary checks them.
        searchMounted(tempList);
        removeUnmountedPrimary(tempList);
        volumeList.setVolumes(tempList);
        return volumeList;
    }

    /**
     * Walks backwards so that remove(i) does not shift entries not yet visited; types are compared
     * by enum identity.
     */
    private static void removeStorageFromVolumeList(VolumeVoList tempList, StorageType stype) {
        for (int i = tempList.size() - 1; i >= 0; i--) {
            StorageType type = tempList.get(i).getType();
            if (stype == type) {
                tempList.remove(i);
            }
        }
    }

    /**
     * Counts the entries of type stype; an empty list gives 0.
     */
    private static int getNumberOfStorage(VolumeVoList tempList, StorageType stype) {
        int sdcount = 0;
        for (StorageVolumeVO temp : tempList) {
            if (stype == temp.getType()) {
                sdcount++;
            }
        }
        return sdcount;
    }
}
