/*
 * Packs a data file and its backup metadata into one link backup file, then reads the metadata
 * back, copies data ranges out, and adds or removes a password lock. Writing happens in order:
 * addDataFileToLBF (or createblankLBF) produces the file and appends data. finalizeLBF then
 * appends the metadata, an optional hint and password, and a fixed trailer whose offset, length
 * and lock flag are found by counting back from end of file; finalizeLBFNew instead puts flag,
 * length and offset at the start. All readers seek to those fixed positions, so every method here
 * must agree on the same big-endian field widths. One static progress listener is shared by every
 * call and polled while data is copied.
 */
package com.lge.bnr.lbf;

import com.lge.bnr.log.BNRLog;
import com.lge.bnr.utils.BNRSubProgress;
import com.lge.bnr.utils.BnRErrorCode;
import com.lge.bnr.utils.BnRException;
import com.lge.bnr.utils.Constants;
import com.lge.bnr.utils.IBNRProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides the main functions to arrange data file and its meta data into single Link Backup File(LBF)
 */
public final class LBFileMgr {

    /**
     * Regex character class: a backup base name containing backslash, slash, colon, star, question
     * mark, double quote, less-than, greater-than or pipe is rejected by isValidFileName.
     */
    private static final String INVALID_CHAR_PATTERN_IN_BACKUPNAME = "[\\\\/:*?\"<>|]";
    /**
     * Process-wide listener shared by every caller; writeDataFile reads it on each chunk to report
     * bytes and check for cancellation, so setting it affects every copy in progress.
     */
    private static IBNRProgressListener mServiceListener = null;

    /**
     * Only static members are used; no instance is ever created.
     */
    private LBFileMgr() {
    }

    public static void setProgressListener(IBNRProgressListener listener) {
        mServiceListener = listener;
    }

    public static IBNRProgressListener getProgressListener() {
        return mServiceListener;
    }

    // lock flag is in last sizeof(byte) bytes. Data Positions are based on EOF
    private static final int LOCK_FLAG_LENGTH = 1;
    // array index from EOF = -5, BACKUP_INFO_POS_FROM_EOF=5
    private static final int BACKUP_INFO_POS_FROM_EOF = LOCK_FLAG_LENGTH + 4;
    // array index from EOF = -13, BACKUP_INFO_OFFSET_POS_FROM_EOF=13
    private static final int BACKUP_INFO_OFFSET_POS_FROM_EOF = BACKUP_INFO_POS_FROM_EOF + 8;
    // size of the backup info length field
    private static final int BACKUP_INFO_LENGTH = 4;
    /**
     * Width of the big-endian long that holds the metadata start offset; with the 4-byte length it
     * forms the 12-byte block that lock and unlock copy and rewrite.
     */
    private static final int BACKUP_INFO_OFFSET_LENTH = 8;

    // array index from EOF = -33, PASSWD_POSI_FROM_EOF=33
    private static final int PASSWD_POSI_FROM_EOF = LOCK_FLAG_LENGTH + BACKUP_INFO_LENGTH + BACKUP_INFO_OFFSET_LENTH
            + 20;

    // hint size field lies right before the password, HINTSIZE_POS_FROM_EOF=37
    private static final int HINT_SIZE_LENGTH = 4;
    private static final int HINTSIZE_POS_FROM_EOF = PASSWD_POSI_FROM_EOF + HINT_SIZE_LENGTH;
    /**
     * In the layout written by finalizeLBFNew, the 4-byte metadata length follows the single
     * lock-flag byte at position 0, so it starts at 1; the 8-byte offset follows at 1 + 4 = 5.
     */
    private static final int NEW_BACKUP_INFO_POS = 1; // 1

    private static final int NEW_BACKUP_INFO_OFFSET_POS = 5; // 5

    /**
     * Chunk size for the streamed copies in getData and writeDataFile; getData shrinks only the
     * last chunk to the remaining byte count.
     */
    private static final int MAX_DAT_BUF = 1024 * 512; // 512KB
    /**
     * Values of the last trailer byte; readers use readBoolean, so any nonzero byte counts as
     * locked.
     */
    private static final byte LOCKED = 1;
    private static final byte UNLOCKED = 0;

    /**
     * Files longer than this take the in-place paths in lock and unlock, which keep the access
     * block in the file instead of cutting or growing the file by its size.
     */
    public static final long MASS_DATA_CHECK_SIZE = (long) 2147483646;//  2G - 2
    public static final long MASS_DATA_CHECK_SIZE_MARGIN = (long) 1147483646;

    /**
     * renameTo reads a two-digit sequence number from the two characters after the last occurrence
     * of this character in a file name.
     */
    public static final char LBF_SEQ_SEPARATOR = '^';

    public static final String LBF_NAME_PREFIX = "LBF";
    public static final String LBF_EXT = ".lbf";

    /**
     * Reads the 4-byte big-endian metadata length, at position 1 for the front layout or 5 bytes
     * before end of file for the trailer layout, moving the shared file pointer of src.
     */
    private static int getBackupInfoSize(RandomAccessFile src, Boolean isNewHeader) throws IOException, BnRException {
        int headerLength = 0;
        byte[] lengthbyte = new byte[BACKUP_INFO_LENGTH];

        // Position of header length having
        long lengthPosi = isNewHeader == true ? NEW_BACKUP_INFO_POS : (src.length()
                - BACKUP_INFO_POS_FROM_EOF);

        src.seek(lengthPosi); // jump to the header length

        // Get Header Length
        if (0 < src.read(lengthbyte, 0, BACKUP_INFO_LENGTH)) {
            // If the read returns nothing, the length stays 0, which the range check below
            // rejects.
            headerLength = bytesToInt(lengthbyte);
        }
        BNRLog.i("getBackupInfoSize ==> " + headerLength);
        // Accepted lengths are 1 to 10485760 bytes (10 MiB); anything else, including a garbage
        // value from a file that is not an LBF, raises LBFILEMGR_FAIL_TO_READ.
        if (headerLength < 1 || headerLength > 10485760) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_READ, "Invalid header length.");
        }

        return headerLength;
    }

    /**
     * Extract backup meta data from Link Backup File
     * 
     * @param file
     *        Link Backup File
     * @return backup meta data
     * @throws BnRException
     */
    public static byte[] getHeader(File file) throws BnRException {
        // Reads the trailer layout, where offset and length are counted back from end of file.
        return getHeader(file, false);
    }

    /**
     * Reads the 8-byte offset first, then the length through getBackupInfoSize on the same open
     * file, then seeks to the offset. Example for a 1213-byte trailer file: the offset is read at
     * 1200, the length at 1208, and a 200-byte header starting at 1000 is returned. Every failure
     * becomes LBFILEMGR_FAIL_TO_READ, and the file is closed in all cases.
     */
    public static byte[] getHeader(File file, Boolean isNewHeader) throws BnRException {
        RandomAccessFile src = null;
        byte[] returnValue = null;
        try {
            src = new RandomAccessFile(file, "r");

            // Position of header offset
            long offsetPosi = 0;
            if (isNewHeader == true) {
                offsetPosi = NEW_BACKUP_INFO_OFFSET_POS;
            } else {
                offsetPosi = src.length() - BACKUP_INFO_OFFSET_POS_FROM_EOF;
            }
            byte[] offsetbyte = new byte[BACKUP_INFO_OFFSET_LENTH];
            long infoStartOffset = 0;

            // Get Header start offset
            src.seek(offsetPosi); // jump to the start offset of header
            // If the read returns nothing, the offset stays 0 and the header would be read from
            // the file start.
            if (src.read(offsetbyte, 0, BACKUP_INFO_OFFSET_LENTH) > 0) {
                infoStartOffset = bytesToLong(offsetbyte);
            }

            BNRLog.i("header start offset = " + infoStartOffset);
            // A negative offset can only come from a set top bit in the stored long, which no
            // writer here produces.
            if (infoStartOffset < 0) {
                throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_READ, "Invalid header offset");
            }

            // Get Header Length
            int headerLength = getBackupInfoSize(src, isNewHeader);
            BNRLog.i("header length = " + headerLength);

            // Get Header data
            byte[] headerData = new byte[headerLength];

            // The metadata must come back from one read of the full length; a shorter count is
            // treated as a corrupt file.
            src.seek(infoStartOffset);
            if (headerLength == src.read(headerData, 0, headerLength)) {
                returnValue = headerData;
            } else {
                throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_READ, "Invalid header");
            }
        } catch (FileNotFoundException e) {
            BNRLog.w(file.getName() + " : " + e.getMessage());
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_READ, e);
        } catch (IOException e) {
            BNRLog.w("failed to extract header : " + e.getMessage());
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_READ, e);
        } finally {
            if (src != null) {
                try {
                    src.close();
                } catch (IOException e) {
                    BNRLog.w(e.getMessage());
                }
            }
        }
        return returnValue;
    }

    /**
     * Copies srcDataLength bytes starting at srcDataOffset of the source file into a new file and
     * returns that file. Missing source, negative offset or length, and an empty destination name
     * are rejected before anything is opened. The output length is checked against srcDataLength
     * once every stream is closed, which also catches a copy that stopped early.
     */
    public static File getData(File srcHeaderFile, long srcDataOffset, long srcDataLength, String dstFilename,
            byte[] password, int locked, BNRSubProgress subProgress) throws BnRException {
        File dstDataFile = null;
        int bytesRead = 0;
        long totalByteRead = 0;
        RandomAccessFile src = null;
        FileOutputStream dos = null;
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        String tmpFileName = dstFilename;

        if (srcHeaderFile == null || !srcHeaderFile.exists()) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FILE_NOT_FOUND);
        }
        if (srcDataOffset < 0 || srcDataLength < 0) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM, "offset or length of data file is not valid");
        }
        if (dstFilename == null || dstFilename.length() < 1) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM, "output file name is empty");
        }

        if (locked == 2) {
            tmpFileName = getChangedTheSameFileName(dstFilename);
            if (!dstFilename.equals(tmpFileName)) {
                BNRLog.i("File Path Changed : Old" + " : " + dstFilename + " ==> New" + " : " + tmpFileName);
            }
        }

        dstDataFile = new File(tmpFileName);

        try {
            src = new RandomAccessFile(srcHeaderFile, "r");
            // Only names ending in .lbf are checked for the lock flag; a wrong password throws
            // before any output file is created.
            if (isHeaderFile(srcHeaderFile) && isLocked(src)) {
                validateAccess(src, password);
            }

            // Sources over 1,000,000,000 bytes are copied channel to channel without sub-progress
            // reports; the smaller path below reports each chunk.
            if (srcHeaderFile.length() > 1000000000) {
                srcChannel = src.getChannel();

                dos = new FileOutputStream(dstDataFile);
                dstChannel = dos.getChannel();
                long bytesTransferred = 0;
                // transferTo may move fewer bytes than asked, so the position advances by the
                // count returned, and a zero return ends the loop instead of spinning.
                while (bytesTransferred < srcDataLength) {
                    long n = srcChannel.transferTo(srcDataOffset + bytesTransferred,
                            srcDataLength - bytesTransferred, dstChannel);
                    if (n <= 0) {
                        break;
                    }
                    bytesTransferred += n;
                }
                BNRLog.i(bytesTransferred + " bytes written to " + tmpFileName);
            } else {
                BNRLog.i(srcHeaderFile.getName() + " : start offset = " + srcDataOffset + ", length = "
                        + srcDataLength);
                srcChannel = src.getChannel();

                dos = new FileOutputStream(dstDataFile);
                // Reads start at srcDataOffset; one buffer is reused for every full chunk.
                src.seek(srcDataOffset);
                byte[] buffer = new byte[MAX_DAT_BUF];
                byte[] mBuf = buffer;

                while (totalByteRead < srcDataLength) {
                    // Only the final chunk gets a smaller buffer, so nothing past the range is
                    // read. Example: 1,200,000 bytes are read as 524,288, 524,288 and then
                    // 151,424.
                    if (MAX_DAT_BUF + totalByteRead > srcDataLength) {
                        mBuf = new byte[(int) (srcDataLength - totalByteRead)];
                    }
                    bytesRead = src.read(mBuf, 0, mBuf.length);
                    dos.write(mBuf, 0, bytesRead);
                    totalByteRead += bytesRead;
                    // Sub-progress is reported in bytes per chunk as each chunk is written.
                    if (subProgress != null) {
                        subProgress.sendSubProgress(bytesRead);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            BNRLog.w(srcHeaderFile.getName() + " : " + e.getMessage());
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_READ, e);
        } catch (IOException e) {
            BNRLog.w("failed to extract header : " + e.getMessage());
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_READ, e);
        } catch (IllegalArgumentException e) {
            BNRLog.w("failed to extract file : " + e.getMessage());
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_READ, e);
        } finally {
            // Each handle is closed in its own try so a failing close does not leave the others
            // open.
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (IOException e) {
                    BNRLog.w(e.getMessage());
                }
            }
            if (src != null) {
                try {
                    src.close();
                } catch (IOException e) {
                    BNRLog.w(e.getMessage());

                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    BNRLog.w(e.getMessage());
                }
            }
            if (dstChannel != null) {
                try {
                    dstChannel.close();
                } catch (IOException e) {
                    BNRLog.w(e.getMessage());
                }
            }
        }

        // The output is already closed here, so its length counts every written byte; on a
        // mismatch the partial file stays on disk and the call throws.
        if (dstDataFile.length() != srcDataLength) {
            BNRLog.i(String.format("Created file size [%d] is not equal to the original data size [%d].",
                    dstDataFile.length(), srcDataLength));
            throw new BnRException(BnRErrorCode.LINKBACKUPMNGR_FAIL_TO_CREATE_DATAFILE);
        }

        return dstDataFile;
    }

    /**
     * Make a link backup file from the data file. #### try to incorporate progress update
     * 
     * @param targetDir
     *        target folder
     * @param baseName
     *        base file name
     * @param dataFile
     *        data file
     * @param seq
     *        sequence number
     * @return linkbackup file
     * @throws BnRException
     */
    public static File addDataFileToLBF(String targetDir, String baseName, File dataFile, int seq) throws BnRException {
        // Overload with no sub-progress receiver.
        return addDataFileToLBF(targetDir, baseName, dataFile, seq, null);
    }

    /**
     * Creates the target folder when missing, names the LBF through genFileName, and appends the
     * data file's bytes, so a second call with the same name adds to the end. The result has no
     * metadata or trailer until finalizeLBF adds them.
     */
    public static File addDataFileToLBF(String targetDir, String baseName, File dataFile, int seq,
            BNRSubProgress subProgress) throws BnRException {
        File lbfFile = null;
        File dir = new File(targetDir);
        if (!dir.exists()) {
            dir.mkdirs();
        } else if (!dir.isDirectory()) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, targetDir + " is not a directory");
        }

        try {

            // Example: base name backup with seq 1 gives backup.lbf, and seq 3 gives backup.lbf2.
            String fileName = genFileName(baseName, seq);
            if (fileName == null) {
                throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, "fail to generate file name.");
            }

            lbfFile = new File(targetDir, fileName);

            // When dataFile is null or absent nothing is written, and the returned File may not
            // exist yet.
            if (dataFile != null && dataFile.exists()) {
                writeDataFile(dataFile, lbfFile, subProgress);
            }
        } catch (IOException e) {
            BNRLog.w("Failed to makeLBF : " + e.getMessage());
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, e);

        }
        BNRLog.i(lbfFile.exists() ? lbfFile.getName() + " ==> " + lbfFile.length()
                : dataFile == null ? "No data files in LBF" : dataFile.getName() + " not added to backup");
        return lbfFile;
    }

    /**
     * This method appends the meta data, access info and trailer to an LBF file.
     * 
     * @param lbfFile
     *        target LBF file
     * @param fileInfo
     *        file meta data
     * @throws BnRException
     */
    public static void finalizeLBF(File lbfFile, LBMetaData.FileMetaData fileInfo) throws BnRException {

        // Appends to the file end in this order: metadata, then for a locked backup the hint
        // bytes, the 4-byte hint size and the 20-byte password, then the 8-byte metadata offset,
        // the 4-byte length and a one-byte lock flag. Example with 1000 data bytes, a 200-byte
        // header and hint abc: header 1000-1199, hint 1200-1202, size 1203-1206, password
        // 1207-1226, offset 1227-1234, length 1235-1238, flag 1239, so the readers' positions 37,
        // 33, 13, 5 and 1 before end of file land on these fields.
        FileOutputStream dst = null;
        if (fileInfo == null || lbfFile == null) {
            // No data file or missing lbf file
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE,
                    "Invalid parameter. missing meta data of LBF or invalid fileIndex");
        }
        // A missing file is only logged; append mode creates it, and the metadata offset is then
        // 0.
        if (!lbfFile.exists()) {
            BNRLog.i("No LBF exists");
        }

        try {
            // The length before any append is where the metadata will start, which is the offset
            // stored in the trailer.
            long headerOffset = lbfFile.length();
            int lockFlag = fileInfo.locked == false ? UNLOCKED : LOCKED;

            dst = new FileOutputStream(lbfFile, true);
            // backup meta data
            writeBackupMetaData(fileInfo.header, dst);

            // access info for a locked backup
            if (fileInfo.locked) {
                // These checks run after the metadata was written unbuffered, so a rejection
                // leaves the metadata appended with no trailer.
                if (fileInfo.password == null || fileInfo.password.length != 20) {
                    throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE,
                            "Invalid LBF header. Length of password must be 20");
                }
                if (fileInfo.hint == null || fileInfo.hint.length() == 0) {
                    throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, "Missing password hint");
                }
                writeAccessInfo(fileInfo.password, fileInfo.hint, dst);
            }

            // Fixed widths let readers find each field from end of file, with the flag as the very
            // last byte.
            dst.write(longToBytes(headerOffset));
            dst.write(intToBytes(fileInfo.header.length));
            BNRLog.i("finalizeLBF header len " + fileInfo.header.length);
            BNRLog.hiddenPrivacyLog(fileInfo.header.toString());

            dst.write(new byte[] { (byte) lockFlag });
            // Flush and a sync on the descriptor push the finished trailer to storage before the
            // stream closes.
            dst.flush();
            dst.getFD().sync();
        } catch (IOException e) {
            BNRLog.w("Failed to makeLBF : " + e.getMessage());
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, e);

        } finally {
            if (dst != null) {
                try {
                    dst.close();
                } catch (IOException e) {
                    BNRLog.w("Failed to close outfile : " + e.getMessage());
                }
            }
        }
        BNRLog.i(lbfFile != null && lbfFile.exists() ? lbfFile.getName() + " created" : "failed to make LBF");
    }

    /**
     * Writes at the very start of the file the lock flag, the metadata length and the metadata
     * offset, then for a locked backup the password, hint size and hint, then the metadata itself.
     * Bytes beyond the written range keep their content, and the file only grows if the writes
     * pass its end. Example: unlocked, the metadata starts at 1 + 4 + 8 = 13; locked with a 3-byte
     * hint it starts at 13 + 20 + 4 + 3 = 40. getHeader with isNewHeader true reads this layout
     * from positions 1 and 5.
     */
    public static void finalizeLBFNew(File lbfFile, LBMetaData.FileMetaData fileInfo) throws BnRException {

        RandomAccessFile dst = null;
        if (fileInfo == null || lbfFile == null) {
            // No data file or missing lbf file
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE,
                    "Invalid parameter. missing meta data of LBF or invalid fileIndex");
        }
        if (!lbfFile.exists()) {
            BNRLog.i("No LBF exists");
        }

        try {
            // lock flag, header length and header offset come first
            long headerOffset = LOCK_FLAG_LENGTH + BACKUP_INFO_LENGTH + BACKUP_INFO_OFFSET_LENTH;
            byte[] hintData = null;
            if (fileInfo.locked) {
                if (fileInfo.password == null || fileInfo.password.length != 20) {
                    throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE,
                            "Invalid LBF header. Length of password must be 20");
                }
                if (fileInfo.hint == null || fileInfo.hint.length() == 0) {
                    throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, "Missing password hint");
                }
                // The hint is encoded with the platform default charset, and its byte count, not
                // its character count, goes into both the size field and the offset.
                hintData = fileInfo.hint.getBytes();
                // password, hint size and hint precede the header
                headerOffset += 20 + HINT_SIZE_LENGTH + hintData.length;
            }

            // Opened in rw mode without truncation, so content past the written range is left as
            // it was.
            dst = new RandomAccessFile(lbfFile, "rw");
            dst.seek(0);
            dst.write(new byte[] { (byte) ((fileInfo.locked == false) ? UNLOCKED : LOCKED) });
            dst.write(intToBytes(fileInfo.header.length));
            dst.write(longToBytes(headerOffset));
            if (fileInfo.locked) {
                dst.write(fileInfo.password);
                dst.write(intToBytes(hintData.length));
                dst.write(hintData);
            }
            dst.write(fileInfo.header);
            BNRLog.i("finalizeLBFNew header len " + fileInfo.header.length);
            BNRLog.i("finalizeLBFNew  " + lbfFile.getName());

            BNRLog.hiddenPrivacyLog(fileInfo.header.toString());
        } catch (IOException e) {
            BNRLog.w("Failed to makeNewLBF : " + e.getMessage());
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, e);

        } finally {
            if (dst != null) {
                try {
                    dst.close();
                } catch (IOException e) {
                    BNRLog.w(e.getMessage());
                }
            }
        }
        BNRLog.i(lbfFile != null && lbfFile.exists() ? lbfFile.getName() + " created"
                : "failed to make New LBF");
    }

    /**
     * Rename a link backup file
     * 
     * @param srcFile
     *        link backup file
     * @param newBaseName
     *        new base name
     * @return renamed LBF
     * @throws BnRException
     */
    public static File renameTo(File srcFile, String newBaseName) throws BnRException {
        // Swaps the base name while keeping the sequence and sub-index from the old name. Example:
        // old.lbf2 with no caret in its name keeps seq 1 and sub-index 2, genFileName gives
        // new.lbf, and the result is new.lbf2 in the same folder. A rejected base name raises
        // INVALID_BACKUP_NAME, and a failed File.renameTo raises LINKBACKUPMGR_FAIL_TO_RENAME.
        if (srcFile == null || !srcFile.exists()) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FILE_NOT_FOUND);
        }

        int lbfIndex = getSubIndex(srcFile);
        int seq = 1;

        String fileName = srcFile.getName();
        if (fileName.indexOf(LBFileMgr.LBF_SEQ_SEPARATOR) >= 0) {
            try {
                // The substring starts at the separator itself, so characters 1 and 2 are the
                // digits; a tail such as ^05x gives seq 5. A tail of three or fewer characters, or
                // non-digits, keeps seq at 1.
                String seqStr = fileName.substring(fileName.lastIndexOf(LBFileMgr.LBF_SEQ_SEPARATOR));
                if (seqStr != null && seqStr.length() > 3) {
                    seq = Integer.parseInt(seqStr.substring(1, 3));
                }
            } catch (NumberFormatException e) {
                BNRLog.i("Failed to extract sequence from " + srcFile.getName());
            }
        }

        String newFileName = genFileName(newBaseName, seq);
        if (newFileName == null) {
            throw new BnRException(BnRErrorCode.INVALID_BACKUP_NAME);
        }

        // The sub-index is appended after the name from genFileName, so a seq above 1 and a
        // sub-index both add digits after .lbf.
        newFileName = lbfIndex > -1 ? (newFileName + lbfIndex) : newFileName;

        // The parent path is formed by deleting the file name text from the absolute path, and the
        // renamed file goes there.
        File newFile = new File((srcFile.getAbsolutePath()).replace(srcFile.getName(), ""), newFileName);
        if (!srcFile.renameTo(newFile)) {
            throw new BnRException(BnRErrorCode.LINKBACKUPMGR_FAIL_TO_RENAME);
        }
        BNRLog.i("backup renamed from " + srcFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());

        return newFile;
    }

    /**
     * Parses whatever follows the first .lbf in the name as an integer: backup.lbf3 yields 3,
     * while backup.lbf leaves an empty string that fails to parse and yields -1.
     */
    private static int getSubIndex(File file) {
        int index = -1;

        String name = file.getName();
        int pos = name.indexOf(".lbf") + 4;
        String LBFnum = name.substring(pos);

        BNRLog.i("LBF index : " + LBFnum);
        if (LBFnum != null) {
            try {
                index = Integer.parseInt(LBFnum.trim());
            } catch (NumberFormatException e) {
                BNRLog.i("Cannot get lbf index");
            }
        }
        return index;
    }

    /**
     * generate a lbf file name.
     * this method is helper method.
     * 
     * @param baseName
     * @param seq
     * @return result string. if the base name is not valid, then return null.
     */
    private static String genFileName(String baseName, int seq) {
        // Chooses the form by base name: names containing
        // Constants.sQMOVE_TRANSFER_SAVED_FILE_NAME and valid names get .lbf plus seq - 1 when seq
        // is above 1, names containing cloud_upload_file always get plain .lbf, and names
        // containing LGBackup_OTG get _seq before .lbf. With seq 3 these give a.lbf2 and
        // LGBackup_OTG_3.lbf; with seq 1 all give base.lbf. Other names failing isValidFileName
        // return null. baseName must be non-null since contains is called on it first.
        String fileName = null;
        if (baseName.contains(Constants.sQMOVE_TRANSFER_SAVED_FILE_NAME)) {
            fileName = baseName + LBFileMgr.LBF_EXT + (seq > 1 ? String.valueOf(seq - 1) : "");
        } else if (baseName.contains("cloud_upload_file")) {
            fileName = baseName + LBFileMgr.LBF_EXT;
        } else if (baseName.contains("LGBackup_OTG")) {
            fileName = (seq > 1) ? (baseName + "_" + seq + LBFileMgr.LBF_EXT) : baseName
                    + LBFileMgr.LBF_EXT;
            BNRLog.i(fileName);
        } else if (isValidFileName(baseName)) {

            if (seq > 1) {
                fileName = String.format("%s%s%d", baseName, LBFileMgr.LBF_EXT, seq - 1);
            } else {
                fileName = String.format("%s%s", baseName, LBFileMgr.LBF_EXT);
            }

        }

        return fileName;
    }

    public static boolean isValidFileName(String baseName) {
        // A name passes only if it is 1 to 99 characters long and find(0) locates none of the
        // rejected characters anywhere in it.
        Matcher m = Pattern.compile(INVALID_CHAR_PATTERN_IN_BACKUPNAME).matcher(baseName);

        boolean bResult = false;

        if (baseName != null && (baseName.length() > 0)
                && (baseName.length() < 100) && !(m.find(0))) {
            bResult = true;
        }

        return bResult;
    }

    /**
     * Write backup meta data to the destination stream
     * 
     * @param header
     *        backup meta data
     * @param fos
     *        destination stream
     * @throws IOException
     * @throws BnRException
     */
    private static void writeBackupMetaData(byte[] header, FileOutputStream fos) throws IOException, BnRException {
        // Keeps the written length within the range getBackupInfoSize accepts when reading, so an
        // oversized header fails at write time.
        if (header.length <= 0 || header.length >= 10485760) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE,
                    "Invalid LBF header. Length of Header should be equal or less than 10485760");
        }
        fos.write(header, 0, header.length);

        BNRLog.i(header.length + " bytes added as backup meta data");
    }

    /**
     * Write the data file on the LBF
     * 
     * @param dataFile
     *        data file
     * @param lbfFile
     *        link backup file(LBF)
     * @param subProgress
     *        progress receiver, may be null
     * @throws IOException
     * @throws BnRException
     */
    private static void writeDataFile(File dataFile, File lbfFile, BNRSubProgress subProgress) throws IOException,
            BnRException {
        // Appends the data file to the LBF in chunks of up to MAX_DAT_BUF bytes. After each chunk
        // it reports the count to subProgress and to the shared listener, then throws
        // ETC_CANCEL_ALL if the listener asks to cancel. Bytes already written stay in the LBF,
        // because closing the buffered output in the finally block flushes them.
        int readBytes = 0;
        byte[] mBuf = new byte[MAX_DAT_BUF];
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        if (mServiceListener == null) {
            mServiceListener = LBFileMgr.getProgressListener();
        }
        try {
            bis = new BufferedInputStream(new FileInputStream(dataFile));
            // Append mode keeps data already in the LBF, so the new bytes follow it.
            bos = new BufferedOutputStream(new FileOutputStream(lbfFile, true));

            while ((readBytes = bis.read(mBuf)) > 0) {
                bos.write(mBuf, 0, readBytes);
                if (subProgress != null) {
                    subProgress.sendSubProgress(readBytes);
                }

                IBNRProgressListener listener = getProgressListener();
                if (listener != null) {
                    listener.getExecutedBytes(readBytes);
                }
                if (listener != null && listener.isCancel()) {
                    throw new BnRException(BnRErrorCode.ETC_CANCEL_ALL);
                }
            }
            bos.flush();
        } finally {
            // Close failures are swallowed so that a cancel or write exception from the loop is
            // the one that reaches the caller.
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Write the hint and password on the LBF
     * 
     * @param password
     *        input password
     * @param hint
     *        input hint string
     * @param fos
     *        LBF stream
     * @throws IOException
     * @throws BnRException
     */
    private static void writeAccessInfo(byte[] password, String hint, FileOutputStream fos) throws IOException,
            BnRException {
        // Hint first, then its 4-byte big-endian byte count, then the password. With the 12-byte
        // offset-and-length block and the flag after it, the count ends up 37 bytes before end of
        // file and the password 33.
        int lenHint = hint.getBytes().length;
        fos.write(hint.getBytes(), 0, lenHint);
        fos.write(intToBytes(lenHint));
        fos.write(password, 0, password.length);

        BNRLog.i(lenHint + password.length + 4 + " bytes added as access info");

    }

    /**
     * Get a password hint from a given Link Backup File
     * 
     * @param file
     *        link backup file
     * @return password hint
     * @throws BnRException
     */
    public static String getPasswordHint(File file) throws BnRException {

        // Returns null for an unlocked file or a short read. Otherwise the hint bytes are decoded
        // with the platform default charset, the same charset the writers used to encode them.
        String passwordHint = null;
        RandomAccessFile mSrcFileRAF = null;
        try {
            mSrcFileRAF = new RandomAccessFile(file, "r");
            if (isLocked(mSrcFileRAF)) {
                int hintSize = getHintSize(mSrcFileRAF);
                // The hint ends right where the size field starts. Example: in a 1240-byte file
                // with a 3-byte hint, the size is at 1203 and the hint is read from 1200.
                mSrcFileRAF.seek(mSrcFileRAF.length() - HINTSIZE_POS_FROM_EOF - hintSize); // To Read the HINT
                byte[] hintData = new byte[hintSize];
                if (mSrcFileRAF.read(hintData) == hintSize) {
                    passwordHint = new String(hintData);
                }
            }
        } catch (FileNotFoundException e) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_READ, e);
        } catch (IOException e) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_READ, e);
        } finally {
            if (mSrcFileRAF != null) {
                try {
                    mSrcFileRAF.close();
                } catch (IOException e) {
                    BNRLog.w(e.getMessage());
                }
            }
        }
        return passwordHint;
    }

    /**
     * Reads the 4-byte hint size located 37 bytes before end of file.
     */
    private static int getHintSize(RandomAccessFile src) throws IOException, BnRException {
        src.seek(src.length() - HINTSIZE_POS_FROM_EOF);
        // readInt reads big-endian, the order intToBytes writes. Values outside 1 to 100 throw;
        // lock relies on that exception to tell a file with a usable earlier hint from one
        // without.
        int hintSize = src.readInt();
        if (hintSize < 1 || hintSize > 100) {
            BNRLog.i("Invalid hint size : " + hintSize);
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_READ, "Invalid hint size. This file may be corrupted");
        }
        return hintSize;
    }

    /**
     * Check if the file is a backup file
     * 
     * @param f
     *        target backup file
     * @return true or false
     */
    public static boolean isHeaderFile(File f) {
        // Decided only by the name, which must end in .lbf, so backup.lbf2 returns false.
        if (null == f)
            return false;
        // abcd.lbf return true
        if (f.getName().endsWith(LBF_EXT))
            return true;
        return false;
    }

    /**
     * Opens the file read-only just to read its last byte. A missing file raises
     * LBFILEMGR_FILE_NOT_FOUND; read errors, including the seek on an empty file, become
     * LBFILEMGR_FAIL_TO_READ.
     */
    public static boolean isLocked(File file) throws BnRException {
        if (file == null || !file.exists()) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FILE_NOT_FOUND);
        }

        RandomAccessFile src = null;

        try {
            src = new RandomAccessFile(file, "r");
            return isLocked(src);
        } catch (IOException e) {
            BNRLog.w("Fail to read lock flag : " + e.getMessage());
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_READ, e);
        } finally {
            if (src != null) {
                try {
                    src.close();
                } catch (IOException e) {
                    BNRLog.w(e.getMessage());
                }
            }
        }
    }

    /**
     * Lock the file
     * 
     * @param file
     * @param password
     *        byte array password
     * @param hint
     *        string hint
     * @throws BnRException
     */
    public static void lock(File file, byte[] password, String hint) throws BnRException {
        // Turns an unlocked trailer into a locked one by writing the hint, hint size, password,
        // the preserved 12-byte offset-and-length block and the flag. The password must be exactly
        // 20 bytes and the hint 1 to 100 bytes in the default charset; an already locked file is
        // rejected.
        if (file == null || !file.exists()) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FILE_NOT_FOUND);
        }

        if (password == null || password.length != 20) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM, "Password can't be null and the size must be 20");
        }
        if (hint == null || hint.length() == 0 || hint.getBytes().length > 100) {
            throw new BnRException(BnRErrorCode.INVALID_PARAM, "Password can't be null and the size must be 20");
        }

        RandomAccessFile src = null;
        try {
            src = new RandomAccessFile(file, "rw");
            if (isLocked(src)) {
                throw new BnRException(BnRErrorCode.INVALID_PARAM, "Already locked");
            }
            long dataLength = file.length();
            byte[] hintData = hint.getBytes();
            byte[] headerInfo = new byte[BACKUP_INFO_OFFSET_LENTH + BACKUP_INFO_LENGTH];

            // getHintSize succeeds only if the value 37 bytes before end of file is 1 to 100, as
            // it is when a large file was unlocked and kept its access block; otherwise -1 marks
            // that no usable block exists.
            int hintSizePos = 0;
            try {
                hintSizePos = getHintSize(src);
            } catch (BnRException e) {
                BNRLog.i("no previous hint exist.");
                hintSizePos = -1;
            }

            // Large files that still hold an access block are rewritten in place, reusing the old
            // block so the file grows only when the new hint is longer. Example: with length L, an
            // old 10-byte hint and a new 4-byte hint, writing starts at L - 4 - 37 and ends
            // exactly at L.
            if (file.length() > LBFileMgr.MASS_DATA_CHECK_SIZE && hintSizePos > -1) {
                BNRLog.i("handling 2GB over file.");
                // 2GB 이상일 경우
                src.seek(dataLength - BACKUP_INFO_OFFSET_POS_FROM_EOF);
                if (src.read(headerInfo, 0, headerInfo.length) != headerInfo.length) {
                    throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, "Fail to get header info");
                }
                src.seek(dataLength - (hintSizePos > hintData.length ? hintData.length : hintSizePos)
                        - HINTSIZE_POS_FROM_EOF);
            } else {
                // Other files gain the hint length plus 24 bytes. The 12-byte block is read from
                // 13 bytes before end of file, and writing restarts at that same spot.
                BNRLog.i("handling 2GB under file.");
                // 2GB 미만일 경우
                long reqfileSize = (file.length() + hintData.length + BACKUP_INFO_LENGTH + 20);
                src.seek(0);
                src.getChannel().truncate(reqfileSize);

                src.seek(dataLength - BACKUP_INFO_OFFSET_POS_FROM_EOF);
                if (src.read(headerInfo, 0, headerInfo.length) != headerInfo.length) {
                    throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, "Fail to get header info");
                }
                src.seek(dataLength - BACKUP_INFO_OFFSET_POS_FROM_EOF);
            }

            // rewrite header info
            src.write(hintData);
            src.write(intToBytes(hintData.length));
            src.write(password);
            src.write(headerInfo);
            // write(int) stores only the low byte, so exactly one flag byte of value 1 ends the
            // file.
            src.write(LOCKED);

            BNRLog.i(String.format("%s %d locked => %d", file.getAbsolutePath(), dataLength, file.length()));
        } catch (IndexOutOfBoundsException e) {
            BNRLog.w("Fail to lock file : " + file.getAbsolutePath() + " : " + e.getMessage());
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, e, "Fail to lock file");
        } catch (IOException e) {
            BNRLog.w("Fail to lock file : " + file.getAbsolutePath() + " : " + e.getMessage());
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, e, "Fail to lock file");
        } finally {
            if (src != null) {
                try {
                    src.close();
                } catch (IOException e) {
                    BNRLog.i(e.getMessage());
                }
            }
        }
    }

    /**
     * Requires a locked file and the matching password, then clears the lock. Above
     * MASS_DATA_CHECK_SIZE only the last byte is set to 0, and the hint and password stay in the
     * file. Smaller files are cut back to the unlocked layout.
     */
    public static void unlock(File file, byte[] password) throws BnRException {
        if (file == null || !file.exists()) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FILE_NOT_FOUND);
        }
        RandomAccessFile src = null;
        try {
            src = new RandomAccessFile(file, "rw");
            if (!isLocked(src)) {
                throw new BnRException(BnRErrorCode.INVALID_PARAM, "Unlocked file"); // Unlocked
            }
            validateAccess(src, password);

            int hintSize = 0;
            long newFileSize = 0;
            byte[] headerInfo = new byte[BACKUP_INFO_OFFSET_LENTH + BACKUP_INFO_LENGTH];
            // The in-place path leaves the access block where lock can later find and reuse it.
            if (file.length() > LBFileMgr.MASS_DATA_CHECK_SIZE) {
                BNRLog.i("[unlock] lbf file size over 2GB");
                src.seek(file.length() - 1);
                src.write(UNLOCKED);
            } else {
                BNRLog.i("[unlock] lbf file size under 2GB");
                hintSize = getHintSize(src);
                // Example: a 1240-byte file with a 3-byte hint shrinks to 1240 - 3 - 4 - 20 =
                // 1213; the block read from 1227 is written back at 1200, and the flag goes at
                // 1212.
                newFileSize = (file.length() - hintSize - BACKUP_INFO_LENGTH - 20);
                BNRLog.i(String.format("%s %d unlocked => %d", file.getAbsolutePath(), file.length(), newFileSize));

                // The offset-and-length block must be read before setLength, because cutting the
                // file removes its old location.
                src.seek(src.length() - BACKUP_INFO_OFFSET_POS_FROM_EOF);
                if (src.read(headerInfo, 0, headerInfo.length) != headerInfo.length) {
                    throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, "Fail to get header info");
                }
                src.seek(0);
                src.setLength(newFileSize);

                src.seek(newFileSize - BACKUP_INFO_OFFSET_POS_FROM_EOF);
                src.write(headerInfo);
                src.write(UNLOCKED);
            }
        } catch (IndexOutOfBoundsException e) {
            BNRLog.w("Fail to unlock file : " + file.getAbsolutePath() + " : " + e.getMessage());
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, e, "Fail to lock file ==> " + e.getMessage());

        } catch (IOException e) {
            BNRLog.w("Fail to unlock file : " + file.getAbsolutePath() + " : " + e.getMessage());
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, e, "Fail to lock file ==> " + e.getMessage());

        } finally {
            if (src != null) {
                try {
                    src.close();
                } catch (IOException e) {
                    BNRLog.w(e.getMessage());
                }
            }
        }
        BNRLog.i(file.getAbsolutePath() + " password removed size = " + file.length());
    }

    /**
     * Compares the 20 bytes stored 33 bytes before end of file with the caller's bytes, after
     * turning both into strings with the default charset. A null on either side, or any
     * difference, raises LBFILEMGR_INVALID_PASSWORD.
     */
    private static void validateAccess(RandomAccessFile src, byte[] accessInfo) throws IOException, BnRException {
        byte[] password = getPassword(src);
        if (password == null || accessInfo == null) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_INVALID_PASSWORD);
        }
        if (!(new String(password).equals(new String(accessInfo)))) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_INVALID_PASSWORD);
        }

    }

    /**
     * Returns the 20 bytes at the password position without checking the lock flag, so for an
     * unlocked file they are whatever bytes sit there.
     */
    public static byte[] getAccessPassword(File file) throws BnRException {
        if (file == null || !file.exists()) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FILE_NOT_FOUND);
        }
        byte[] password = null;
        RandomAccessFile src = null;
        try {
            src = new RandomAccessFile(file, "r");
            password = getPassword(src);
        } catch (IOException e) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_READ, e, "Failed to read the backup file : "
                    + file.getAbsolutePath());
        } finally {
            if (src != null) {
                try {
                    src.close();
                } catch (IOException e) {
                    BNRLog.w(e.getMessage());
                }
            }
        }
        return password;
    }

    /**
     * A read returning fewer than 20 bytes raises LBFILEMGR_FAIL_TO_READ; a file shorter than 33
     * bytes makes the seek position negative, which throws an IOException.
     */
    private static byte[] getPassword(RandomAccessFile src) throws IOException, BnRException {
        byte[] password = new byte[20];
        src.seek(src.length() - PASSWD_POSI_FROM_EOF);
        if (src.read(password) != password.length) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_READ, "Invalid access password");
        }
        return password;
    }

    /**
     * Checks only the last byte of the trailer layout; readBoolean treats any nonzero value as
     * locked.
     */
    private static boolean isLocked(RandomAccessFile src) throws IOException {
        // lock flag is the last member.
        src.seek(src.length() - LOCK_FLAG_LENGTH);
        return src.readBoolean();
    }

    /**
     * Big-endian; masking with 0xff stops sign extension of negative bytes. Example: 00 00 01 2C
     * gives 300.
     */
    private static int bytesToInt(final byte[] bytes) {

        int bytesConvertedToInt = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8)
                | ((bytes[3] & 0xff));

        return bytesConvertedToInt;
    }

    /**
     * Same order that longToBytes writes; the 0xffL masks widen each byte to long before shifts
     * past bit 31.
     */
    private static long bytesToLong(byte[] array) {
        // big-endian
        return ((array[0] & 0xffL) << 56) | ((array[1] & 0xffL) << 48) | ((array[2] & 0xffL) << 40)
                | ((array[3] & 0xffL) << 32) | ((array[4] & 0xffL) << 24)
                | ((array[5] & 0xffL) << 16) | ((array[6] & 0xffL) << 8) | (array[7] & 0xffL);
    }

    /**
     * Returns the path unchanged when nothing exists there. Otherwise it inserts or bumps a
     * _BNRSnnnE tag before the extension and calls itself until it reaches a free path. Example:
     * if /d/a.txt is taken it tries /d/a_BNRS000E.txt; if that is also taken, the digits 000
     * become 1 and /d/a_BNRS001E.txt is tried. The name after the last slash must contain a dot,
     * since the extension split uses its position.
     */
    private static String getChangedTheSameFileName(String destFilePath) {
        // if old file does not exist, return original file path.
        File destFile = new File(destFilePath);
        if (!destFile.exists()) {
            return destFilePath;
        }

        int slashIdx = destFilePath.lastIndexOf("/");

        // file name without the parent path
        String filePath = destFilePath.substring(slashIdx + 1, destFilePath.length());

        String filePath1 = filePath.substring(0, filePath.lastIndexOf("."));
        String filePath2 = filePath.substring(filePath.lastIndexOf(".") + 1, filePath.length());

        // find the substring "_BNRS(number)E" index
        int endidx = filePath1.lastIndexOf("_BNRS");
        int startidx = 0;
        String seq_str = null;

        int searchedIndex = 0;
        int number = 0;
        boolean isSearched = false;
        if (-1 != endidx) {
            // get start and end idx.
            startidx = endidx + 5;

            // The tag is recognised only when the fourth character after _BNRS is E; otherwise
            // number stays 0 and a fresh tag is appended.
            String e = filePath1.substring(startidx + 3, startidx + 3 + 1);
            if ("E".equals(e)) {
                seq_str = filePath1.substring(startidx, startidx + 3);
                // check the number is valid or not
                try {
                    number = Integer.parseInt(seq_str);
                    number += 1;
                    isSearched = true;

                } catch (Exception ex) {
                    BNRLog.w("LBFileMgr -> getChangedTheSameFileName() : " + ex.getMessage());
                }
            }
        }

        if (isSearched) {
            // get the substring that we want.
            String startStr = filePath1.substring(searchedIndex, filePath1.indexOf("_BNRS"));

            filePath1 = startStr + "_BNRS" + String.format("%03d", number) + "E";

        } else {
            // No valid tag was found, so _BNRS000E is added after the whole base name.
            filePath1 = filePath1 + "_BNRS" + String.format("%03d", number) + "E";
        }

        destFilePath = destFilePath.substring(0, slashIdx + 1) + filePath1 + "." + filePath2;

        return getChangedTheSameFileName(destFilePath);

    }

    /**
     * Big-endian, the order readInt and bytesToInt expect. Example: 300 gives 00 00 01 2C.
     */
    private static byte[] intToBytes(int i) {
        byte[] result = new byte[4];

        result[0] = (byte) (i >>> 24);
        result[1] = (byte) (i >>> 16);
        result[2] = (byte) (i >>> 8);
        result[3] = (byte) (i);

        return result;
    }

    /**
     * Fills from the last index backwards, taking the lowest byte each time, so index 0 ends up
     * holding the most significant byte.
     */
    private static byte[] longToBytes(long l) {
        // 64 bit / 8, big-endian
        byte[] result = new byte[8];

        for (int i = 7; i >= 0; i--) {
            result[i] = (byte) (l & 0xFF);
            l >>= 8;
        }
        return result;
    }

    /**
     * Creates the folder if needed and a file named by genFileName, then sets its length to size.
     * The file gets neither metadata nor trailer here; an existing file of that name is grown or
     * cut, and its first bytes are kept.
     */
    public static File createblankLBF(String targetDir, String baseName, int seq, long size) throws BnRException {
        RandomAccessFile raf = null;
        File lbfFile = null;
        File dir = new File(targetDir);
        if (!dir.exists()) {
            dir.mkdirs();
        } else if (!dir.isDirectory()) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, targetDir + " is not a directory");
        }

        String fileName = genFileName(baseName, seq);
        if (fileName == null) {
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, "fail to generate file name.");
        }

        lbfFile = new File(targetDir, fileName);
        try {
            raf = new RandomAccessFile(lbfFile, "rw");
            raf.seek(0);
            // setLength leaves the content of any extended part undefined.
            raf.setLength(size);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, "fail to new raf");
        } catch (IOException e) {
            e.printStackTrace();
            throw new BnRException(BnRErrorCode.LBFILEMGR_FAIL_TO_WRITE, "fail to use method of raf");
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        BNRLog.i(lbfFile.exists() ? lbfFile.getName() + " ==> " + lbfFile.length() : "Fail to create LBF");
        return lbfFile;
    }
}
