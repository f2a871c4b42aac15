/*
 * Receives one large file sent as a sequence of pieces, on a thread started by the constructor.
 * The caller's list gives each piece's size as a decimal string and is consumed from the front.
 * The first piece is written to dirPath/fileName and each later one to that path plus a running
 * number (fileName0, fileName1, ...). For a resume, offset gives the bytes already in the current
 * piece and errorIndex that piece's suffix. After the read loop, the callback gets
 * onReceiveComplete when the received total equals fileSize, or RECV_DATA_FAILED otherwise.
 */
package com.lge.mobilemigration.network.socket;

import com.lge.mobilemigration.network.WirelessQMoveErrorCode;
import com.lge.mobilemigration.network.WirelessQMoveUtils;
import com.lge.mobilemigration.utils.MMLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public class RecvFileData {
    Thread mThread = null;
    /**
     * Set by the runnable only once its streams are open; volatile so that stop() on another
     * thread sees it. Closing it makes a read blocked on the socket throw, which an interrupt
     * alone would not do.
     */
    volatile Socket mSocket;
    /**
     * Suffix for the next piece file; sumBytes advances it past pieces already done.
     */
    int mFileCount = 0;
    /**
     * The caller's list of piece sizes, held by reference, so entries removed as pieces finish are
     * gone from the caller's list too.
     */
    ArrayList<String> mList;

    public RecvFileData(String dirPath, String fileName, long fileSize,
            String serverIp, int serverPort, long offset, String errorIndex,
            ISocketConnectionCallback callback, ArrayList<String> list) {
        mList = list;
        RecvFileDataRunnable commRun = new RecvFileDataRunnable(dirPath, fileName, fileSize, serverIp, serverPort, offset, errorIndex, callback);
        mThread = new Thread(commRun);
        mThread.start();
    }

    public void stop() {
        try {
            MMLog.d("[RecvFileData]  stop");
            mThread.interrupt();
            Socket socket = mSocket;
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    class RecvFileDataRunnable extends SocketClientData {
        private long mRecvTotalSize = 0;
        private long mOffset = 0;
        private String mFileDir;
        private String mFilePath;
        private final String mAbsPath;
        private ISocketConnectionCallback mCallback;
        private int mIndex;

        public RecvFileDataRunnable(String dirPath, String fileName,
                                    long fileSize, String serverIp, int serverPort, long offset, String errorIndex,
                                    ISocketConnectionCallback callback) {
            super(serverIp, serverPort);
            mFilePath = dirPath + "/" + fileName;
            mAbsPath = mFilePath;
            mFileDir = dirPath;
            mRecvTotalSize = fileSize;
            mCallback = callback;
            mOffset = offset;
            try {
                // Anything that is not an integer means no suffixed piece is being resumed, the
                // same as -1.
                mIndex = Integer.parseInt(errorIndex);
            } catch (NumberFormatException e) {
                mIndex = -1;
            }
        }

        /**
         * Counts the pieces finished before a resume. With mIndex = 2 it removes the first three
         * sizes (fileName, fileName0, fileName1), e.g. 100 + 200 + 300 = 600, and leaves
         * mFileCount at 3, so the piece after fileName2 becomes fileName3. With mIndex = -1 and a
         * nonzero offset it removes nothing.
         */
        private long sumBytes() {
            if (mIndex < 0 && mOffset == 0) {
                return 0;
            }

            long total = 0;
            for (int i = -1; i < mIndex; i++) {
                long size = Long.parseLong(mList.remove(0));
                total += size;
                mFileCount++;
                MMLog.d("add total : " + size);
            }

            return total;
        }

        @Override
        public void transData() throws IOException {
            makeDir();
            long baseBytes;

            MMLog.d("[CSHWIFI] transData  offset : " + mOffset + " total file size  " + mRecvTotalSize);

            File lbfFile = new File(mFilePath);
            if(lbfFile.exists()) {
                MMLog.d("[CSHWIFI] LBF exist  size : " + lbfFile.length());
            }

            boolean append = false;
            // Bytes of the whole file already on disk: the offset into the current piece plus the
            // sizes of the finished pieces.
            baseBytes = mOffset + sumBytes();
            // A resume appends to the piece named by mIndex, or to the unsuffixed first piece when
            // mIndex is -1. A fresh transfer instead deletes old piece files and truncates. The
            // append choice then holds for every later piece.
            if (baseBytes > 0) {
                if (mIndex > -1) {
                    mFilePath += mIndex;
                }
                append = true;
                MMLog.d("[RecvFileData] receive data from offset : " + mOffset);
            } else {
                existFileCheck();
            }

            InputStream socketIn = mClientSocket.getInputStream();
            BufferedInputStream in = new BufferedInputStream(socketIn);
            final int BUFSIZE = 8192;
            byte[] buf = new byte[BUFSIZE];
            int byteRead;
            FileOutputStream out = new FileOutputStream(mFilePath, append);
            BufferedOutputStream bout = new BufferedOutputStream(out);
            long curFileSize;
            long curBytes = mOffset;

            mCallback.onReceiveStart();
            mCallback.onReceiveProgress(mRecvTotalSize,
                                        baseBytes, 0);
            mSocket = mClientSocket;
            // progress receive data
            int percent = 0;
            long speedCheckByte = 0L;
            long start = 0L;
            int before_percent = 0;
            long end;
            // set when data arrives although no file is left to receive
            boolean listEmpty = false;
            try {
                // Each read is capped at what is left of the current piece, so one read never
                // spans two piece files; e.g. a size of 10000 with curBytes 8192 reads at most
                // 1808.
                while (!Thread.currentThread().isInterrupted()
                       && -1 != (byteRead = in.read(buf, 0, mList.isEmpty() ? BUFSIZE
                               : (int) Math.min(BUFSIZE, Long.parseLong(mList.get(0)) - curBytes)))) {
                    if(mList.isEmpty()) { // should not happen
                        MMLog.d("[RecvFileData] file received data : " + baseBytes);
                        listEmpty = true;
                        break;
                    }

                    curFileSize = Long.parseLong(mList.get(0));
                    // whole writing start part
                    if (speedCheckByte == 0) {
                        start = System.currentTimeMillis();
                    }
                    bout.write(buf, 0, byteRead);
                    curBytes += byteRead;
                    baseBytes += byteRead;
                    speedCheckByte += byteRead;
                    // About every 5 MiB, the sample's bytes per millisecond (long division,
                    // fraction dropped) become Mbps: 6,000,000 bytes in 1,000 ms gives 6000, times
                    // 8, divided by 1,048,576, times 1000, which is about 45.8.
                    if(speedCheckByte > (5*1024*1024)) {
                        end = System.currentTimeMillis();
                        MMLog.d("[RecvFileData]speedCheckByte : " + speedCheckByte);
                        MMLog.d("[RecvFileData]end - start : " + (end - start));
                        float byteData = speedCheckByte / (end - start);
                        MMLog.d("[RecvFileData]byte/ms : " + byteData);
                        float mbps = byteData * 8 / 1024 / 1024 * 1000;
                        MMLog.d("[RecvFileData]Mbps : " + mbps);
                        mCallback.onRecvRealTimeSpeedCheck(mbps);
                        speedCheckByte = 0L;
                    }
                    // Progress is sent only when the truncated percent changes: 12,345 of
                    // 1,000,000 bytes is 1%, so further reads within that percent send nothing.
                    percent = getProgress(mRecvTotalSize, baseBytes);
                    if (percent != before_percent) {
                        mCallback.onReceiveProgress(mRecvTotalSize, baseBytes, percent);
                        before_percent = percent;
                    }
                    // While at least a full buffer of the current piece is still left, the loop
                    // goes back to the capped read; otherwise the do-while below takes exactly the
                    // remainder.
                    if (BUFSIZE + curBytes <= curFileSize) {
                        if (curBytes == curFileSize) {
                            bout.write(buf, 0, byteRead);
                            bout.flush();
                            MMLog.d("curFile : " + curFileSize
                                    + " with byteRead : " + byteRead);
                            MMLog.d("exact file name : " + mFilePath);

                            mList.remove(0);
                            if (mList.isEmpty()) {
                                curBytes = 0;
                                continue;
                            }

                            MMLog.d("next file created");
                            mFilePath = mAbsPath + mFileCount++;
                            out = new FileOutputStream(mFilePath, append);
                            bout = new BufferedOutputStream(out);

                            curBytes = 0;
                        }
                        continue;
                    }

                    // read only the rest of the current file
                    do {
                        // If the previous read already ended the piece, this runs once with length
                        // 0 and gets 0. Bytes read here raise baseBytes but not the speed sample,
                        // and no progress is sent for them here.
                        byteRead = in.read(buf, 0,
                                           (int) (curFileSize - curBytes));
                        MMLog.d("curBytes : " + curBytes + " with diff : "
                                + (curFileSize - curBytes));
                        MMLog.d("curFile : " + curFileSize
                                + " with byteRead : " + byteRead);

                        bout.write(buf, 0, byteRead);
                        curBytes += byteRead;
                        baseBytes += byteRead;
                    } while (curBytes < curFileSize);

                    bout.flush();

                    mList.remove(0);

                    // After the last piece the loop keeps reading with a full buffer, so only end
                    // of stream finishes normally and any extra data takes the listEmpty exit.
                    if (mList.isEmpty()) {
                        curBytes = 0;
                        continue;
                    }

                    MMLog.d("receive count : " + mFileCount);
                    bout.close();
                    mFilePath = mAbsPath + mFileCount++;
                    out = new FileOutputStream(mFilePath, append);
                    bout = new BufferedOutputStream(out);

                    curBytes = 0;
                }
                if (!listEmpty) {
                    MMLog.d("[RecvFileData][transData] exit while : " + Thread.currentThread().isInterrupted());
                    bout.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                bout.close();
                out.close();
                in.close();
            }
            // An overrun ends with neither a completion nor an error callback.
            if (listEmpty) {
                return;
            }

            MMLog.d("[RecvFileData][transData] exit while  2 : " + Thread.currentThread().isInterrupted());

            // Completion needs every expected byte; an interrupt or a closed socket leaves
            // baseBytes short and reports RECV_DATA_FAILED.
            if (mRecvTotalSize == baseBytes) {
                MMLog.d("[RecvFileData][transData]mRecvTotalSize == sumReadBytes" + mRecvTotalSize);
                // The last bytes often arrive in the do-while, which reports no progress, so 100%
                // is sent here if it was not sent yet.
                if (percent != 100) {
                    mCallback.onReceiveProgress(mRecvTotalSize, baseBytes, 100);
                }
                mCallback.onReceiveComplete(mRecvTotalSize);
            } else {
                mCallback.onErrorListener(WirelessQMoveErrorCode.RECV_DATA_FAILED,
                                          "receive data size miss match error");
            }
        }

        /**
         * For a fresh transfer, deletes the target and the piece files that
         * WirelessQMoveUtils.getSubfileList returns for its name, so no piece from an earlier
         * transfer is left beside the new ones.
         */
        private void existFileCheck() {
            File lbfFile = new File(mFilePath);
            ArrayList<File> fileList = WirelessQMoveUtils.getSubfileList(mFileDir, lbfFile.getName());
            // if file exist then delete the file before file reception
            if (lbfFile.exists()) {
                lbfFile.delete();
                MMLog.d("[RecvFileData][existFileCheck]mFilePath = " + mFilePath + " lbfFile.delete()");
            }

            if(fileList != null) {
                for(File file : fileList) {
                    if(file.exists()) {
                        file.delete();
                        MMLog.d("[RecvFileData][existFileCheck]mFilePath = " + file.getName() + " lbfFile.delete()");
                    }
                }
            }
        }

        private void makeDir() {
            File dirFile = new File(mFileDir);
            if(dirFile.exists() == false) {
                dirFile.mkdirs();
            }
        }

        @Override
        public void handledError(IOException e) {
            // Socket errors are reported as code 101; any other, such as an output file that
            // can't be opened, as code 301.
            if (e instanceof SocketException) {
                mCallback.onErrorListener(WirelessQMoveErrorCode.CLIENT_SOCKET_EXCEPTION,
                                          e.getMessage());
            } else {
                mCallback.onErrorListener(WirelessQMoveErrorCode.RECV_DATA_FAILED, e.getMessage());
            }
        }

        /**
         * Truncated percent computed in float: 499 of 1000 gives 49. A max of 0 gives NaN, cast to
         * 0, when progress is 0, and Integer.MAX_VALUE otherwise.
         */
        private int getProgress(long max, long progress) {
            return (int) ((float) progress * 100 / (float) max);
        }
    }
}
