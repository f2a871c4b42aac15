/*
 * Packs a list of files into one tar archive through jtar's TarOutputStream, writing over a
 * buffered file stream. Each entry is named by the file's absolute path, by dirPrefix plus the
 * file name, or by the bare name. Every chunk read is reported to an optional CallBackEvent, and a
 * true result from setProgress aborts the run with USER_CANCEL. The prefix, buffer size and
 * callback are read when runTar runs, so they must be set before calling it. I/O failures become
 * MMException codes: FILE_NOT_FOUND, MEMORY_FULL for "No space" errors, and FILE_IO_ERROR
 * otherwise.
 */
package com.lge.mobilemigration.extlibs;

import com.lge.mobilemigration.utils.CallBackEvent;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarOutputStream;

public class Tar {
    public static final int TAR_TYPE_DEFAULT_DIR_PREFIX = 0;
    /**
     * Any tarType other than this falls back to dirPrefix or the bare file name.
     */
    public static final int TAR_TYPE_SOURCE_DIR_PREFIX = 1;
    public static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
    private CallBackEvent evt = null;
    /**
     * Concatenated directly onto the name, so it needs its own separator: "dir/" gives
     * "dir/a.txt", while "dir" gives "dira.txt".
     */
    private String dirPrefix = null;
    /**
     * The end-of-stream value returned by read.
     */
    private final int INIT_VALUE = -1;
    /**
     * Size of the read buffer, which is also the largest progress step reported per callback.
     */
    private int writeCapacity = DEFAULT_BUFFER_SIZE;

    public Tar() {
    }

    public String getDirPrefix() {
        return dirPrefix;
    }

    public void setDirPrefix(String dirPrefix) {
        this.dirPrefix = dirPrefix;
    }

    public int getWriteCapacity() {
        return writeCapacity;
    }

    public void setWriteCapacity(int writeCapacity) {
        this.writeCapacity = writeCapacity;
    }

    public void setEvt(CallBackEvent evt) {
        this.evt = evt;
    }

    public void runTar(String patchFileName, List<File> srcFileList) throws MMException {
        runTar(patchFileName, srcFileList, TAR_TYPE_DEFAULT_DIR_PREFIX);
    }

    public void runTar(String patchFileName, List<File> srcFileList, int tarType) throws
            MMException {

        // Rejected before any output file is created.
        if (patchFileName == null || patchFileName.length() == 0) {
            throw new MMException(ErrorCode.INVALID_PARAM);
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        TarOutputStream tos = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        boolean isCompleted = false;

        try {
            // Creates or truncates the target. If it cannot be opened, the result is
            // FILE_NOT_FOUND.
            fos = new FileOutputStream(patchFileName);
            bos = new BufferedOutputStream(fos);
            tos = new TarOutputStream(bos);

            int len;
            int progressedVal;
            byte[] data = new byte[writeCapacity];

            // Stays false when no callback is set. An empty list yields an archive with no
            // entries.
            boolean isUserCancel = false;

            for (File file : srcFileList) {
                // Missing sources get no entry and are only logged.
                if (!(file.exists())) {
                    MMLog.d("file does not exits : " + file.getAbsolutePath());
                    continue;
                }

                if (tarType == TAR_TYPE_SOURCE_DIR_PREFIX) {
                    tos.putNextEntry(new TarEntry(file, file.getAbsolutePath()));
                }else if (dirPrefix != null) {
                    tos.putNextEntry(new TarEntry(file, dirPrefix + file.getName()));
                } else {
                    tos.putNextEntry(new TarEntry(file, file.getName()));
                }

                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis);
                while ((len = bis.read(data)) != INIT_VALUE) {
                    tos.write(data, 0, len);
                    if (evt != null) {
                        // Each report is the size of this chunk, not a running total. A 10000-byte
                        // file with a 4096-byte buffer reports 4096, 4096, 1808.
                        progressedVal = len;
                        isUserCancel = evt.setProgress(progressedVal);
                    }
                    // On cancel, the buffer is flushed and closed. tos is nulled so the finally
                    // block does not close it again, while fis, fos and bis are still closed
                    // there.
                    if (isUserCancel) {
                        tos.flush();
                        bos.close();
                        tos = null;
                        throw new MMException(ErrorCode.USER_CANCEL);
                    }
                }
                // fis is nulled so the finally block does not close it a second time.
                fis.close();
                fis = null;
                tos.flush();
                bis.close();

            }
            // Set only after every entry is written, so the finally block leaves the streams for
            // the closing step below.
            isCompleted = true;

        } catch (FileNotFoundException e) {
            throw new MMException(ErrorCode.FILE_NOT_FOUND);
        } catch (IOException e) {
            // For example, "No space left on device" maps to MEMORY_FULL.
            if (e.getMessage() != null && e.getMessage().contains("No space")) {
                throw new MMException(ErrorCode.MEMORY_FULL);
            }
            throw new MMException(ErrorCode.FILE_IO_ERROR);
        } finally {
            // Streams of an unfinished archive are released here; a finished one is closed below
            if (!isCompleted) {
                // If a close fails, closeAfterError throws FILE_IO_ERROR, and that replaces the
                // exception already in flight.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (tos != null) {
                        tos.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }

                } catch (IOException e) {
                    closeAfterError(fos);
                }
            }
        }

        // Reached only after success. Closing tos ends the archive, and fos is then closed to
        // release the file handle.
        try {
            tos.close();
            fos.close();
        } catch (IOException e) {
            closeAfterError(fos);
        }
    }

    // Closes the archive file after a failed close and always reports an I/O error
    private void closeAfterError(FileOutputStream fos) throws MMException {
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw new MMException(ErrorCode.FILE_IO_ERROR);
            }
        }
        throw new MMException(ErrorCode.FILE_IO_ERROR);
    }
}
