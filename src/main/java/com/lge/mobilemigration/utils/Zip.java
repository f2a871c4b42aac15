/*
 * Writes a list of files into one zip archive and renames entries whose paths lie under given
 * internal or external private directories to fixed prefixes. A caller sets compression level,
 * buffer size and an optional CallBackEvent, then calls runZip, which validates the target name
 * and directory array before opening any stream. Each copied chunk is reported to the callback,
 * which can stop the whole run through an unmounted card or a cancel request. Failures surface as
 * MMException with an ErrorCode chosen by the stage where they occurred.
 */
package com.lge.mobilemigration.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip compress class<br>
 * 
 */
public class Zip {
    /**
     * Entry prefixes that replace the private directory part of a path, so the archive marks where
     * each file came from.
     */
    public static final String INTERNAL_STORAGE     = "/internal@";
    public static final String EXTERNAL_STORAGE     = "/external@";
    public static final String ONLYEXTERNAL_STORAGE = "/onlyExternal@";
    public static final int DEFAULT_BUFFER_SIZE = 2048;
    public static final int INIT_VALUE = -1;
    public static final int EXTERNAL_POSITION = 1;
    /**
     * Level 0, so entries are stored without compression unless setCompressLevel changes it.
     */
    private static final int COMPRESSION_LEVEL = Deflater.NO_COMPRESSION;
    private CallBackEvent mEvt = null;
    private int mCompressLevel = COMPRESSION_LEVEL;
    private int mWriteCapacity = DEFAULT_BUFFER_SIZE;

    public int getWriteCapacity() {
        return mWriteCapacity;
    }

    public int getCompressLevel() {
        return mCompressLevel;
    }

    public void setCompressLevel(int compressLevel) {
        this.mCompressLevel = compressLevel;
    }

    public void setWriteCapacity(int capacity) {
        this.mWriteCapacity = capacity;
    }

    public void setEvt(CallBackEvent evt) {
        this.mEvt = evt;
    }

    /**
     * Compress File List Info<br>
     * 
     * @param zipFile
     *            Zip File name<br>
     * @param privateDir
     *            Private Directory with package name<br>
     * @param fileList
     *            List<File><br>
     * @throws MMException 
     */
    public void runZip(String zipFile, String[] privateDir, List<File> fileList)
            throws MMException {
        // Runs before any file is opened, so a bad name or a null directory array creates no
        // output.
        checkFileFormat(zipFile, privateDir);
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        ZipOutputStream zipOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(zipFile);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            zipOutputStream = new ZipOutputStream(bufferedOutputStream);
            zipOutputStream.setLevel(mCompressLevel);

            byte[] buffer = new byte[mWriteCapacity];

            boolean isCancelFlag = false;
            for (File file : fileList) {
                // Missing files are skipped without an error and leave no entry.
                if (!file.exists())
                    continue;

                fileInputStream = new FileInputStream(file);
                bufferedInputStream = new BufferedInputStream(fileInputStream);

                int count;
                String zipFileName;
                
                // privateDir needs at least two elements: index 0 is the internal directory and
                // index 1 the external one, and the external match is tested first.
                if ((privateDir[EXTERNAL_POSITION] != null && !"".equals(privateDir[EXTERNAL_POSITION]))
                        && file.getPath().contains(privateDir[EXTERNAL_POSITION])) {
                    if ("".equals(privateDir[0])) {
                        // With an empty internal directory the external prefix becomes
                        // /onlyExternal@; for example, /x/ext/a.txt with external /x/ext becomes
                        // /onlyExternal@/a.txt.
                        zipFileName = file.getPath().replace(privateDir[EXTERNAL_POSITION], ONLYEXTERNAL_STORAGE);
                    } else {
                        zipFileName = file.getPath().replace(privateDir[EXTERNAL_POSITION],
                                EXTERNAL_STORAGE);
                    }
                } else if ((privateDir[0] != null && !"".equals(privateDir[0]))
                        && file.getPath().contains(privateDir[0])) {
                    // String.replace changes every occurrence of the directory text in the path,
                    // not only the leading one.
                    zipFileName = file.getPath().replace(privateDir[0], INTERNAL_STORAGE);
                } else {
                    zipFileName = file.getPath();
                }
                
                ZipEntry zipEntry = new ZipEntry(zipFileName);
                // Keeps each file's modification time in its entry.
                zipEntry.setTime(file.lastModified());
                zipOutputStream.putNextEntry(zipEntry);

                while ((count = bufferedInputStream.read(buffer, 0, mWriteCapacity)) != -1) {
                    zipOutputStream.write(buffer, 0, count);
                    if (mEvt != null) {
                        // An unmounted card is checked before progress is reported and ends the
                        // run with NO_SDCARD.
                        if (mEvt.isUnMounted()) {
                            MMLog.e("####### throw NO_SDCARD");
                            throw new MMException(ErrorCode.NO_SDCARD);
                        }
                        // The callback gets the byte count of each chunk, and a true return
                        // cancels the run with USER_CANCEL.
                        isCancelFlag = mEvt.setProgress(count);
                    } else {
                        isCancelFlag = false;
                    }
                    if (isCancelFlag)
                        throw new MMException(ErrorCode.USER_CANCEL);
                }
                // The input streams are closed before the next file; fileInputStream is set to
                // null so the finally block does not close it a second time.
                fileInputStream.close();
                fileInputStream = null;
                bufferedInputStream.close();
                zipOutputStream.closeEntry();
            }

            try {
                zipOutputStream.close();
                bufferedOutputStream.close();
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                fileOutputStream.close();

            } catch (IOException e) {
                throw new MMException(ErrorCode.UNKNOWN);
            }
        } catch (IOException e) {
            // Any I/O error while opening or copying is reported as FILE_NOT_FOUND, whatever its
            // real cause.
            throw new MMException(ErrorCode.FILE_NOT_FOUND);
        } finally {
            // Closes whatever is still open on every path, including after a cancel, and turns a
            // close failure into UNKNOWN.
            try {
                if (zipOutputStream != null) {
                    zipOutputStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (bufferedInputStream != null) {
                    bufferedInputStream.close();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                if (fileInputStream != null)
                    try {
                        fileInputStream.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        throw new MMException(ErrorCode.UNKNOWN);
                    }
                throw new MMException(ErrorCode.UNKNOWN);
            }
        }
    }

    /**
     * File Check<br>
     * 
     * @param zipFile
     *            Zip file name<br>
     * @param privateDir
     *            Private Directory<br>
     */
    private void checkFileFormat(String zipFile, String[] privateDir) throws MMException {
        if (zipFile == null || zipFile.length() == 0)
            throw new MMException(ErrorCode.INVALID_PARAM);
        if (privateDir == null)
            throw new MMException(ErrorCode.INVALID_PARAM);
        // The name must end in ".zip", in any case; "backup.ZIP" passes but "backup.tar" gives
        // INVALID_PARAM.
        String abtFileName = zipFile.substring(zipFile.lastIndexOf("."));
        if (!abtFileName.equalsIgnoreCase(".zip")) {
            throw new MMException(ErrorCode.INVALID_PARAM);
        }
    }

}
