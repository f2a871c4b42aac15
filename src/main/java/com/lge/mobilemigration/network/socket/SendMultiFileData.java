/*
 * Sends a list of files to a receiver over one client socket, using line-based handshake messages
 * around the raw bytes of each file. The constructor starts a thread whose runnable walks the list
 * in order. For each file it sends a send command and a "path::size" line. The file is then
 * skipped if the receiver says it already exists; otherwise its bytes are streamed and the
 * runnable waits for one acknowledgement line. Byte totals, the last reported percent and the
 * count of sent files are outer fields shared by the runnable's methods. These fields drive the
 * progress callbacks against a total size supplied by the caller. stop() closes the socket and
 * interrupts the thread, and the loops check for the interrupt between files and between buffers.
 */
package com.lge.mobilemigration.network.socket;

import android.content.Context;

import com.lge.mobilemigration.network.WirelessQMoveErrorCode;
import com.lge.mobilemigration.utils.FileUtils;
import com.lge.mobilemigration.utils.MMLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

/**
 * 다수의 파일 List를 정달 받아 처리하는 Class
 * 1. 인스턴스 생성과 동시에 바로 Thread 시작
 * 2. 전달받은 파일 List 데이터를 이용해 handshake 진행
 * 3. 대상 파일을 순회하면서 수신측과 FILE I/O stream으로 데이터 전송
 */

public class SendMultiFileData {
    private static final int BUFSIZE = 8192;

    // Handshake Msg
    private static final String HCMD_DISCONNECT = "handshakeCommandDisconnect";
    /**
     * SEND comes before each file announcement, and NOT_FOUND replaces it when a source file is
     * missing. The receiver answers an announcement with SEND_FILE or ALREADY_EXIST and
     * acknowledges streamed bytes with SUCCESS_RECV.
     */
    private static final String HCMD_SEND = "handshakeCommandSend";
    private static final String HMSG_SEND_FILE = "handshakeSendFile";
    private static final String HMSG_SUCCESS_RECV_FILE = "handshakeSuccessReceiveFile";
    private static final String HMSG_NOT_FOUND_FILE = "handshakeNotFoundFile";
    private static final String HCMD_ALREADY_EXIST_FILE = "handshakeAlreadyExistFile";

    /**
     * Reply to ALREADY_EXIST; the file is then counted as done without any of its bytes being
     * sent.
     */
    private static final String OVERWRITE_OPTION = "N";

    private Context mContext;
    private ISocketConnectionCallback mCallback;
    /**
     * Assigned by the runnable's constructor, not by the outer one.
     */
    private ArrayList<String> mFileList;

    private PrintWriter mOutputWriter;
    private BufferedReader mInputReader;

    /**
     * The caller-supplied denominator for every percent; it is never recomputed from the files
     * themselves.
     */
    private long mTotalFileSize;
    /**
     * Cumulative across all files, including the sizes of files skipped because they already
     * exist.
     */
    private long mSumByteRead = 0;
    private long mSpeedCheckByte = 0;
    /**
     * Shared by updateProgress and the skip path, and passed as the percent in the callback made
     * after each file.
     */
    private int mPrevProgress = 0;
    private int mTotalFileCount;
    /**
     * Both the index of the next file and the number of files finished.
     */
    private int mSendFileCount = 0;

    Socket mSocket;
    Thread mThread = null;

    public SendMultiFileData(Context context, ArrayList<String> list, long totalFileSize, String remoteIP, int remotePort,
                             ISocketConnectionCallback callback) {
        SendMultiFileDataRunnable fileRunnable = new SendMultiFileDataRunnable(context, list, totalFileSize, remoteIP, remotePort, callback);
        mThread = new Thread(fileRunnable);
        mThread.start();
    }

    /**
     * Closing the socket makes a blocked read or write fail; the interrupt stops the loops at
     * their next check.
     */
    public void stop() {
        try {
            if (mSocket != null && !mSocket.isClosed()) {
                MMLog.e("Close mSocket");
                mSocket.close();
            }
            if (mThread != null) {
                mThread.interrupt();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    class SendMultiFileDataRunnable extends SocketClientData {
        public SendMultiFileDataRunnable(Context context,
                                         ArrayList<String> list, long totalFileSize,
                                         String remoteIP, int remotePort,
                                         ISocketConnectionCallback callback) {
            super(remoteIP, remotePort);
            // The runnable fills in the outer fields that its own methods later read.
            mContext = context;
            mFileList = list;
            mTotalFileCount = mFileList.size();
            mTotalFileSize = totalFileSize;
            mCallback = callback;
        }

        @Override
        public void transData() throws IOException {
            mSocket = mClientSocket;
            // Both directions use UTF-8 lines; the writer flushes on each println.
            mInputReader = new BufferedReader(new InputStreamReader(mClientSocket.getInputStream(), "utf-8"));
            mOutputWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mClientSocket.getOutputStream(), "utf-8")), true);

            mCallback.onMultiSendStart(mTotalFileCount);
            while (mSendFileCount < mTotalFileCount && !Thread.currentThread().isInterrupted()) {
                String filePath = mFileList.get(mSendFileCount);
                File file = new File(filePath);
                // A missing or non-regular file tells the receiver, reports NOT_FOUND_FILE and
                // returns. No disconnect command is sent, the remaining files are not sent and
                // completion is never reported.
                if (!file.exists() || !file.isFile()) { // 소스파일이 존재하지 않으면
                    MMLog.e("File not Exists : " + filePath);
                    sendMsgToServer(HMSG_NOT_FOUND_FILE);
                    mCallback.onErrorListener(WirelessQMoveErrorCode.NOT_FOUND_FILE, "File not found");
                    return;
                }
                sendMsgToServer(HCMD_SEND);
                sendMultiFile(filePath);
                mSendFileCount++;
                mCallback.onMultiSendProgress(mTotalFileCount, mSendFileCount, mPrevProgress, filePath);
            }
            // The disconnect command is sent even after an interrupt, but completion is reported
            // only when every file was counted.
            sendMsgToServer(HCMD_DISCONNECT);

            if (mTotalFileCount == mSendFileCount) {
                mCallback.onMultiSendComplete();
            }
        }

        private void sendMultiFile(String filePath) throws IOException {
            File file = new File(filePath);

            long fileSize = file.length();
            // Only the announced path is rewritten; the size comes from the local file, for
            // example "rewrittenPath::1024".
            String replacedPath = FileUtils.replaceAbsolutePath(mContext, filePath);

            sendMsgToServer(replacedPath + "::" + fileSize); // 대상정보 전송

            String serverResponse = mInputReader.readLine();
            // A null line means the receiver closed its side. PrintWriter swallows write errors,
            // so checkError is the only way to detect a failed announcement.
            if (serverResponse == null || mOutputWriter.checkError()) {
                throw new IOException("Connection closed by receiver");
            }
            // Example: skipping a 2 MB file out of an 8 MB total moves the percent to 25 even
            // though no bytes are sent.
            if (HCMD_ALREADY_EXIST_FILE.equals(serverResponse)) {
                MMLog.e("[SendMultiFileData]===== HCMD_ALREADY_EXIST_FILE : " + filePath);
                sendMsgToServer(OVERWRITE_OPTION);
                mSumByteRead += fileSize;
                int progress = (int) (((float) mSumByteRead / (float) mTotalFileSize) * 100);
                if (progress != mPrevProgress) { // 이전 퍼센트와 비교해서 변경 되었을 경우에만...
                    mCallback.onMultiSendProgress(mTotalFileCount, mSendFileCount, progress, filePath);
                    mPrevProgress = progress;
                }
            } else if (HMSG_SEND_FILE.equals(serverResponse)) {
                sendFile(file, fileSize);
            }
        }

        private void sendFile(File file, long fileSize) throws IOException {
            MMLog.d("[SendMultiFileData]===== Sending File : " + file.getAbsolutePath());
            BufferedInputStream bis = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis);
                // bos is only flushed, never closed, because closing the socket's stream would
                // close the socket and end the handshakes for the remaining files.
                BufferedOutputStream bos = new BufferedOutputStream(mClientSocket.getOutputStream());
                byte[] buf = new byte[BUFSIZE];
                int readByteBufSize = 0;
                long sumByte = 0;
                long startTime = 0;
                // Each file starts a new speed window.
                mSpeedCheckByte = 0;

                while (true) {
                    readByteBufSize = bis.read(buf, 0, buf.length);
                    if (-1 == readByteBufSize || Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    if (mSpeedCheckByte == 0) {
                        startTime = System.currentTimeMillis();
                    }
                    bos.write(buf, 0, readByteBufSize);
                    sumByte += readByteBufSize;
                    mSumByteRead = mSumByteRead + readByteBufSize;
                    mSpeedCheckByte += readByteBufSize;
                    updateProgress(file.getAbsolutePath());
                    checkSpeed(startTime);
                    // Reading stops once the announced size is reached, even if the file has grown
                    // since its length was read.
                    if (sumByte >= fileSize) {
                        MMLog.d("sumByte(" + sumByte + ")= filesize(" + fileSize + ")");
                        break;
                    }
                }
                bos.flush();
            } catch (IOException eIO) {
                eIO.printStackTrace();
                throw new IOException(eIO);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bis != null) {
                    bis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            }

            // Receive next action
            String serverResponse = mInputReader.readLine();
            // Any line other than SUCCESS_RECV is accepted silently, and the next file proceeds.
            if (serverResponse == null) {
                throw new IOException("Connection closed by receiver");
            }
            if (HMSG_SUCCESS_RECV_FILE.equals(serverResponse)) {
                MMLog.d("[SendMultiFileData]===== Receive file success.");
            }
        }

        @Override
        public void handledError(IOException e) {
            // Every IOException, whatever its type, is reported as CLIENT_SOCKET_EXCEPTION.
            mCallback.onErrorListener(WirelessQMoveErrorCode.CLIENT_SOCKET_EXCEPTION, e.getMessage());
        }

        /**
         * Does nothing until transData has created the writer.
         */
        private void sendMsgToServer(String msg) {
            if (mOutputWriter != null) {
                mOutputWriter.println(msg);
                mOutputWriter.flush();
            }
        }

        private void updateProgress(String filePath) {
            // Example: 3 MB of a 4 MB total gives 75. For .tar files only 0, 50 and 100 are
            // reported, yet mPrevProgress still moves on every change.
            int progress = (int) (((float) mSumByteRead / (float) mTotalFileSize) * 100);
            if (progress != mPrevProgress) { // 이전 퍼센트와 비교해서 변경 되었을 경우에만...
                if (filePath.endsWith(".tar") && (progress % 50 == 0)) { // tar 파일일 경우 50% 업데이트
                    mCallback.onMultiSendProgress(mTotalFileCount, mSendFileCount, progress, filePath);
                } else if (!filePath.endsWith(".tar")) { // tar 파일이 아닌경우
                    mCallback.onMultiSendProgress(mTotalFileCount, mSendFileCount, progress, filePath);
                }
                mPrevProgress = progress;
            }
        }

        private void checkSpeed(long startTime) { // 파일 전송 속도 체크
            // Uses the same formula as the single-file sender but only logs the result, with no
            // callback.
            if (mSpeedCheckByte > 1024 * 1024 * 5) { // 5Mbyte 마다 속도를 체크
                long endTime = System.currentTimeMillis();
                float byteTimeseconds = mSpeedCheckByte / (endTime - startTime);
                MMLog.i("byte/ms : " + byteTimeseconds);
                float megaByteSeconds = 8 * byteTimeseconds / 1024 / 1024 * 1000;
                MMLog.i("Mbps : " + megaByteSeconds);
                mSpeedCheckByte = 0; // 속도를 구했으니 checkByte clear
            }
        }
    }
}
