/*
 * Serves one file, followed by any subfiles the utility lists for it, to a single client over a
 * server socket, and supports resuming a partly sent transfer. The constructor builds the file
 * list and starts a thread that runs the inner runnable. The runnable's transData streams every
 * list entry in order through one buffered socket stream. It reports start, percent progress,
 * speed every 5 MB and completion or a size mismatch through the callback. A resume is described
 * by a byte offset and a sequence index: entries already sent are dropped, and the partly sent one
 * is reopened at the offset. stop() closes the sockets that transData records, so it has no effect
 * before streaming has begun.
 */
package com.lge.mobilemigration.network.socket;

import com.lge.mobilemigration.network.WirelessQMoveErrorCode;
import com.lge.mobilemigration.network.WirelessQMoveUtils;
import com.lge.mobilemigration.utils.MMLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Server Socket을 열어 client가 접속해 오면 client 요청에 따라 파일 데이터를 전송하는 객체
 */

public class SendFileData {
    Thread mThread = null;
    /**
     * Copies of the runnable's sockets, assigned when streaming starts so that stop() can close
     * them from another thread; they are null until then.
     */
    Socket mConnectedClientSocket;
    ServerSocket mConnectedServerSocket;
    /**
     * Subfiles for the base file. transData inserts the base file at index 0, and sumBytes removes
     * the entries that were already sent on a resume.
     */
    ArrayList<File> mList;

    public SendFileData(String path, String filename, String localIP, int port, long offset, String seq,
                        ISocketConnectionCallback callback, ISocketServerReady readyListener) {
        mList = WirelessQMoveUtils.getSubfileList(path, filename);
        // A null list becomes an empty one so that transData can always insert into it and iterate
        // over it.
        if (mList == null) {
            mList = new ArrayList<File>();
        }
        SendFileDataRunnable fileRunnable = new SendFileDataRunnable(
                path, filename, localIP, port, offset, seq, callback, readyListener);
        // The thread starts inside the constructor, after mList is assigned, so the runnable sees
        // the finished list.
        mThread = new Thread(fileRunnable);
        mThread.start();
    }

    /**
     * Closes the client socket, then the server socket. A blocked write or accept then fails on
     * the worker thread; the thread itself is not interrupted.
     */
    public void stop() {
        MMLog.d("[SendFileData]  stop");
        if (mConnectedClientSocket != null && !mConnectedClientSocket.isClosed()) {
            try {
                mConnectedClientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mConnectedServerSocket != null && !mConnectedServerSocket.isClosed()) {
            try {
                mConnectedServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    class SendFileDataRunnable extends SocketServerData {
        private static final int BUFSIZE = 8192;
        private ISocketConnectionCallback mCallback;
        private String mFilePath;
        /**
         * On a resume, the number of bytes of the partly sent file that are skipped; it is cleared
         * after the first list entry.
         */
        private long mOffset = 0;
        /**
         * Index of the part file to resume from; it is -1 when seq is not a number, and that value
         * disables the index-based resume.
         */
        private int mIndex;

        public SendFileDataRunnable(String path, String filename, String localIP, int port, long offset, String seqNum,
                                    ISocketConnectionCallback callback, ISocketServerReady readyListener) {
            super(port, readyListener);
            // Base path. On a resume the index is appended to this string to name the part file
            // that is reopened, for example index 1 gives path/filename1.
            mFilePath = path + "/" + filename;
            mCallback = callback;
            mOffset = offset;
            try {
                mIndex = Integer.parseInt(seqNum);
            }
            catch(NumberFormatException e)
            {
                mIndex = -1;
            }
        }

        @Override
        protected void serverTimeoutReport() {
            if (mCallback != null) {
                mCallback.onErrorListener(WirelessQMoveErrorCode.CLIENT_SOCKET_EXCEPTION, "serverTimeoutReport");
            }
        }

        @Override
        public void transData() throws IOException {
            FileInputStream inputStream = null;
            RandomAccessFile randomAccessFile = null;
            long padding = 0;
            MMLog.d("[CSHWIFI][SendFileData] start offset: " + mOffset);
            File file = new File(mFilePath);

            // Putting the base file first makes it the first entry sent and includes it in the
            // total.
            mList.add(0, file);
            // The total is taken before sumBytes removes entries, so it covers the whole set and
            // progress stays relative to the complete transfer.
            long totalSize = getTotalSize(); // 전송할 데이터의 전체 파이 크기를 구합니다.

            MMLog.d("offset : " + mOffset +" and index : " + mIndex);
            // padding is the number of bytes already delivered. Example: mIndex 1, offset 1000,
            // first two entries of 500 and 300 bytes; both entries are removed, padding is 800 +
            // 1000 = 1800, and progress resumes from 1800.
            padding = sumBytes();
            padding = padding + mOffset;

            // I/O errors while opening the seek stream are only logged and leave inputStream null.
            if(padding > 0) {
                if(mIndex > -1){
                    mFilePath = mFilePath + mIndex;
                }
                try {
                    MMLog.d("[CSHWIFI][SendFileData] ReSend data from Offset: " + mOffset);
                    MMLog.d("seek file path : " + mFilePath +" with offset : "+mOffset);
                    randomAccessFile = new RandomAccessFile(mFilePath, "r");
                    randomAccessFile.seek(mOffset);
                    inputStream = new FileInputStream(randomAccessFile.getFD());
                } catch (IOException e) {
                    MMLog.d("I/O error : " + e.getMessage());
                }
            }
            // With no resume, inputStream is still null here; the loop opens a real stream before
            // the first read.
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            OutputStream outputStream = mClientSocket.getOutputStream();
            BufferedOutputStream bos = new BufferedOutputStream(outputStream);
            mConnectedClientSocket = mClientSocket;
            mConnectedServerSocket = mServerSocket;
            byte[] data = new byte[BUFSIZE];
            int bytesRead;
            // Starting from padding lets both the progress and the final size check count the
            // bytes sent before the resume.
            long sumByte = padding;
            long checkByte = 0;
            long startTime = 0;
            int prevProgress = 0;
            int progress = 0;
            mCallback.onSendStart();
            mCallback.onSendProgress(totalSize, sumByte, 0); // Progress 0 요청.
            try {
                for (Iterator<File> it = mList.iterator(); it.hasNext(); ) {

                    File f = it.next();
                    MMLog.d("file name : " + f.getName());
                    MMLog.d("sum size : " + sumByte);
                    MMLog.d("total size : " + totalSize);

                    // Only a positive offset makes the first entry read from the seeked stream.
                    // Clearing the offset makes every later entry open from its start.
                    if(mOffset >= 1){
                        MMLog.d("clear offset");
                        mOffset = 0;
                    }else{
                        MMLog.d("new file transmission");
                        inputStream = new FileInputStream(f);
                    }
                    bis = new BufferedInputStream(inputStream);

                    while (-1 != (bytesRead = bis.read(data, 0, data.length))) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        // A checkByte of zero marks the start of a new speed window.
                        if (checkByte == 0) {
                            startTime = System.currentTimeMillis();
                        }
                        bos.write(data, 0, bytesRead);
                        sumByte += bytesRead;
                        checkByte += bytesRead;


                        // Example: 6 MiB (6291456 bytes) in 1000 ms gives 6291 bytes/ms after
                        // integer division, and 8 * 6291 / 1048576 * 1000 is about 48 Mbps.
                        if (checkByte > 1024 * 1024 * 5) { // 5Mbyte 마다 속도를 체크
                            long endTime = System.currentTimeMillis();
                            MMLog.d("[SendFileData]speedCheckByte : " + checkByte);
                            MMLog.d("[SendFileData]end - start : " + (endTime - startTime));
                            float byteTimeseconds = checkByte / (endTime - startTime);
                            MMLog.d("[SendFileData]byte/ms : " + byteTimeseconds);
                            float megaByteSeconds = 8 * byteTimeseconds / 1024 / 1024 * 1000;
                            MMLog.d("[SendFileData]Mbps : " + megaByteSeconds);
                            mCallback.onSendRealTimeSpeedCheck(megaByteSeconds);
                            checkByte = 0; // 속도를 구했으니 checkByte clear
                        }


                        // Example: 50 of 200 bytes gives 25. The callback fires only when the
                        // integer percent changes.
                        progress = getProgress(totalSize, sumByte);
                        if (progress != prevProgress) { // 이전 퍼센트와 비교해서 변경 되었을 경우에만...
                            mCallback.onSendProgress(totalSize, sumByte, progress);
                            prevProgress = progress;
                        }
                    }
                }

                // Success requires the bytes counted, including padding, to equal the full total.
                // Otherwise SEND_DATA_FAILED is reported instead of completion.
                if(totalSize == sumByte){
                    if(progress != 100){
                        mCallback.onSendProgress(totalSize, sumByte, 100);
                    }
                    mCallback.onSendComplete(totalSize);
                }else{
                    mCallback.onErrorListener(WirelessQMoveErrorCode.SEND_DATA_FAILED, "send data size miss match error");
                }

                bos.flush();
            } finally {

                // Closing the socket's output stream also closes the socket, so the connection
                // ends with this method.
                bis.close();
                if (inputStream != null) inputStream.close();
                if(randomAccessFile != null) {
                    randomAccessFile.close();
                }
                bos.close();
                outputStream.close();
            }
        }

        private long getTotalSize() {
            long totalSize = 0;
            Iterator<File> it = mList.iterator();
            for (; it.hasNext(); ) {
                File f = it.next();
                totalSize += f.length();
            }
            return totalSize;
        }

        /**
         * Removes mIndex + 1 leading entries and returns their combined length. With mIndex -1 and
         * a positive offset, nothing is removed.
         */
        private long sumBytes(){
            long sumByte = 0;

            if(mIndex >= 0 || mOffset > 0) {
                for (int i = -1; i < mIndex; i++) {
                    File f = mList.remove(0);
                    sumByte += f.length();
                    MMLog.d("add prev sent file length : " + f.length());
                }
            }

            return sumByte;
        }

        private int getProgress(long totalSize, long sumByte) {
            // Truncates toward zero, so 199 of 200 bytes reports 99.
            return (int) (sumByte * 100.0F / totalSize);
        }

        @Override
        public void handledError(IOException e) {
            // Only these two exception types produce an error callback; any other IOException is
            // reported to nobody here.
            if (e instanceof FileNotFoundException) {
                mCallback.onErrorListener(WirelessQMoveErrorCode.NOT_FOUND_FILE, e.getMessage());
            } else if (e instanceof SocketException) {
                mCallback.onErrorListener(WirelessQMoveErrorCode.CLIENT_SOCKET_EXCEPTION, e.getMessage());
            }
        }
    }
}
