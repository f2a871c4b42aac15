/*
 * Runs a line-based command channel over TCP between two devices and starts side transfers (device
 * info, backup data, speed check, many files) on separate ports as commands arrive. `init` picks
 * the role: `ServerImpl` binds `SERVERPORT`, accepts sockets, numbers them with
 * `mConnectClientCnt` and obeys only the current client id, while `ClientImpl` connects to
 * `mApIpAddress` and waits for the server to assign its id. Every connection gets a
 * `CommunicationThreadRunnable` that reads lines and passes each one first to the role's
 * `parserResopnse`, then to the callback. Messages are fields joined by `CMD_SEPARATOR`, and
 * `sendCmd` always puts a client id in front. When a command needs the peer to connect back, the
 * side that opens the port sends the command only after `ISocketServerReady.onSocketServerReady`
 * fires. `init` must run before `start`, `stop`, `send` or `isRunning`, because these use `mMode`,
 * the role object and `mConnectionCallback` without null checks.
 */
package com.lge.mobilemigration.network.socket;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.lge.mobilemigration.network.PackedDeviceInfo;
import com.lge.mobilemigration.network.QMOVE_MODE;
import com.lge.mobilemigration.network.WirelessQMoveErrorCode;
import com.lge.mobilemigration.network.WirelessQMoveUtils;
import com.lge.mobilemigration.utils.MMLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocketConnectionManager implements ISocketConnectionController {
    /**
     * Port of the command channel: the server binds it in `ServerThread`, and the client connects
     * to it first at `mApIpAddress`, then on retry at the first p2p entry of the ARP table.
     */
    public static final int SERVERPORT = 34600;

    private static final int MAX_CONNECT_CLIENT_CNT = 1;

    /**
     * Handles of the worker objects. Each `start*` helper calls its `stop*` first, so at most one
     * worker of each kind is tracked at a time; a stop only interrupts a plain `Thread`, so the
     * worker must watch its interrupt flag to end.
     */
    private Thread mSendDeviceInfoThread = null;
    private Thread mReceiveDeviceInfoThread = null;
    private SendFileData mSendBackupDataThread = null;
    private RecvFileData mRecvBackupDataThread = null;
    private Thread mRecvSpeedCheckThread = null;
    private Thread mSendSpeedCheckThread = null;
    private Thread mRecvMultiFileTransThread = null;
    private SendMultiFileData mSendMultiFileTransThread = null;
    private ISocketConnectionCallback mConnectionCallback;

    /**
     * Reply the server sends to any client that is not the current paired one; the client turns it
     * into an error callback.
     */
    private static final String REMOTE_MSG_ALREADY_CONNECTED_DEVICE = "AlreadyConnectedDevice";

    /**
     * Both sides pick a command with `String.contains` on the whole line, in a fixed order of
     * checks, so a new command name must not contain an existing name that is checked earlier.
     */
    public static final String CMD_SEPARATOR = "::";
    public static final String CMD_GETINFO = "getInfo";
    public static final String CMD_SEND_DATAINFO = "sendDataInfo";
    public static final String CMD_MULTI_FILE_TRANS = "multiFileTransNoti";
    public static final String CMD_RESEND_DATAINFO = "resendBackupData";
    public static final String CMD_ALIVE_CHECK = "aliveCheck";
    public static final String CMD_SET_CLIENTID = "setClientId";
    public static final String CMD_MULTI_FILE_TRANS_READY_OK = "multiFileTransReadyOk";
    public static final String CMD_GET_LBFSIZE = "getLBFSize";
    public static final String CMD_GET_LBFSIZE_RSP = "getBackupSizeRsp";
    public static final String CMD_SPEED_CHECK = "speedCheck";

    public static final String HCMD_SEND = "handshakeCommandSend";
    public static final String HCMD_DISCONNECT = "handshakeCommandDisconnect";
    public static final String HMSG_SEND_FILE = "handshakeSendFile";
    public static final String HMSG_ALREADY_EXIST_FILE = "handshakeAlreadyExistFile";
    public static final String HMSG_NOT_FOUND_FILE = "handshakeNotFoundFile";
    public static final String HMSG_SUCCESS_RECV_FILE = "handshakeSuccessReceiveFile";

    /**
     * `PORT_GETINFO` and `PORT_MULTI_FILE_TRANS` get the client id added (for example client 1
     * uses 12501 and 57501); `PORT_GETDATA` and `PORT_SPEED_CHECK` are used unchanged.
     */
    public static final int PORT_SPEED_CHECK = 25500;
    public static final int PORT_GETINFO = 12500;
    public static final int PORT_GETDATA = 22500;
    public static final int PORT_MULTI_FILE_TRANS = 57500;
    public static final int PORT_ALIVE_CHECK = 27400;

    /**
     * Multi-file state: the receiving side saves into `mMultiFileTransDir`, and the sending side
     * fills `mMultiFileTransList` and `mMultiFileTransSize` through `setSendMultiFileTrans` before
     * it sends `multiFileTransNoti`.
     */
    private String mMultiFileTransDir;
    private long mMultiFileTransSize = 0;
    private ArrayList<String> mMultiFileTransList;

    private QMOVE_MODE mMode;
    private ClientImpl mClient;
    private ServerImpl mServer;
    private PackedDeviceInfo mDeviceInfo;
    private Context mContext;
    /**
     * Id the server gives to the next accepted socket. It goes up by one for every accept, even a
     * reconnect from the same device, and returns to 0 only in `ServerImpl.stop`.
     */
    private int mConnectClientCnt = 0;
    /**
     * -1 means no paired client. On the server, only lines from this id are acted on; on the
     * client, it mirrors the id the server assigned.
     */
    private int mCurrentClientID = -1;
    /**
     * The client connects to this first; any '/' in it is removed before use.
     */
    private String mApIpAddress = "";

    private String mSendBackupFileDir;
    private String mSendBackupFileName;
    private String mRecvBackupFileDir;
    private String mRecvBackupFileName;
    private String mCacheDir;

    public SocketConnectionManager(Context context) {
        mContext = context;
    }

    /**
     * The client reads this path when it builds `sendDataInfo` and `resendBackupData`. The main
     * file's length is sent as the first size, and it is 0 if the file does not exist.
     */
    public void setSendFilePath(String dir, String name) {
        mSendBackupFileDir = dir;
        mSendBackupFileName = name;
    }

    /**
     * The server reads this path to receive backup data, to delete old part files and to answer
     * `getLBFSize`.
     */
    public void setRecvFilePath(String dir, String name) {
        mRecvBackupFileDir = dir;
        mRecvBackupFileName = name;
        MMLog.d("[SocketConnectionManager][setRecvFilePath]mRecvBackupFileDir = " + mRecvBackupFileDir + ", mRecvBackupFileName = " + mRecvBackupFileName);
    }

    public String getRecvFilePath() {
        return mRecvBackupFileDir;
    }

    public String getRecvFileName() {
        return mRecvBackupFileName;
    }

    /**
     * Creates the directory if it is missing and ignores the result of `mkdirs`; an empty or null
     * dir is stored but not created.
     */
    public void setRecvMultiFilePath(String dir) {
        mMultiFileTransDir = dir;

        if (!TextUtils.isEmpty(mMultiFileTransDir)) {
            File file = new File(mMultiFileTransDir);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
    }

    public void setCacheDir(String dir) {
        mCacheDir = dir;
    }

    /**
     * Stops and replaces only the object for the requested role; an object of the other role from
     * an earlier `init` is left as it was.
     */
    @Override
    public void init(QMOVE_MODE mode, PackedDeviceInfo deviceInfo, ISocketConnectionCallback callback) {
        MMLog.d("SocketConnectionManager init_ ");
        mMode = mode;
        mDeviceInfo = deviceInfo;

        mConnectionCallback = callback;

        if (mode == QMOVE_MODE.SERVER) {
            MMLog.d("[init]QMOVE_MODE.SERVER");
            if (mServer != null) {
                mServer.stop();
                mServer = null;
            }
            mServer = new ServerImpl();
        } else {
            MMLog.d("[init]QMOVE_MODE.CLIENT");
            if (mClient != null) {
                mClient.stop();
                mClient = null;
            }
            mClient = new ClientImpl();
        }
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void start() {
        // No null check, so calling this before `init` has created the role object throws.
        if (mMode == QMOVE_MODE.SERVER) {
            mServer.start();
        } else {
            mClient.start();
        }

    }

    @Override
    public void stop() {
        if (mMode == QMOVE_MODE.SERVER) {
            mServer.stop();
        } else {
            mClient.stop();
        }
        stopReceiveDeviceInfoThread();
        stopSendDeviceInfoThread();
        stopRecvBackupDataThread();
        stopSendBackupDataThread();
        stopRecvMultifileTransTrhead();
        stopSendMultifileTransTrhead();

        updateCurrentServerClientId(-1);
    }

    @Override
    public void send(String data) {
        if (mMode == QMOVE_MODE.SERVER) {
            if (mServer != null) {
                mServer.sendCmd(data);
            }
        } else {
            if (mClient != null) {
                mClient.sendCmd(data);
            }
        }
    }

    /**
     * Targets one server-side client id; in client mode it does nothing.
     */
    public void send(String data, int clientId) {
        if (mMode == QMOVE_MODE.SERVER) {
            mServer.sendCmd(data, clientId);
        }
    }

    public boolean isRunning() {
        if (mMode == QMOVE_MODE.SERVER) {
            return mServer.isRunning();
        } else {
            return mClient.isRunning();
        }
    }

    /**
     * `SendDeviceInfo` gets the peer address and the id value; on the server that value is field 2
     * of the `getInfo` line, the port.
     */
    private void startSendDeviceInfoThread(int clientId, String remoteIp) {
        stopSendDeviceInfoThread();

        mSendDeviceInfoThread = new Thread(new SendDeviceInfo(mDeviceInfo, remoteIp, clientId, mConnectionCallback));
        mSendDeviceInfoThread.start();
    }

    /**
     * The reference is cleared only when the thread was not already flagged; a thread that was
     * already interrupted stays referenced until the next start replaces it.
     */
    private void stopSendDeviceInfoThread() {
        if (mSendDeviceInfoThread != null) {
            if (!mSendDeviceInfoThread.isInterrupted()) {
                mSendDeviceInfoThread.interrupt();
                mSendDeviceInfoThread = null;
            }
        }
    }

    /**
     * The listener port depends on the id, for example id 3 gives 12503. The returned string would
     * be "cmd::12503::3", the same fields that the senders add themselves.
     */
    private String startReceiveDeviceInfoThread(String cmd, int clientId, ISocketServerReady socketServerReady) {
        stopReceiveDeviceInfoThread();

        int port = PORT_GETINFO + clientId;
        mReceiveDeviceInfoThread = new Thread(new RecvDeviceInfo(port, mConnectionCallback, socketServerReady));
        mReceiveDeviceInfoThread.start();

        return cmd + CMD_SEPARATOR + port + CMD_SEPARATOR + clientId;
    }

    private void stopReceiveDeviceInfoThread() {
        if (mReceiveDeviceInfoThread != null) {
            if (!mReceiveDeviceInfoThread.isInterrupted()) {
                mReceiveDeviceInfoThread.interrupt();
                mReceiveDeviceInfoThread = null;
            }
        }
    }

    //send file Server
    private String startSendBackupDataThread(String dir, String name, int port, String cmd, String remoteIp,
                                             Long Offset, String index, ISocketServerReady socketServerReady) {
        // Only a `SendFileData` object is built here; no `Thread` is started by this method, and
        // the ready callback is handed to that object. An empty dir or name reports
        // `NOT_FOUND_FILE` instead. The return value is `cmd` unchanged.
        stopSendBackupDataThread();
        if (!TextUtils.isEmpty(dir) && !TextUtils.isEmpty(name)) {
            MMLog.d("[SocketConnectionManager]" + "Send file Start Server ====");
            mSendBackupDataThread = new SendFileData(dir, name, remoteIp,
                    port, Offset, index, mConnectionCallback, socketServerReady);

        } else {
            mConnectionCallback.onErrorListener(WirelessQMoveErrorCode.NOT_FOUND_FILE, "filedir/name is null or empty");
        }
        return cmd;
    }

    /**
     * Appends each item after a separator, in order: ("x", ["10", "20"]) gives "x::10::20". An
     * empty list returns `cmd` unchanged.
     */
    private String getCommand(String cmd, ArrayList<String> list) {
        for (String s : list) {
            cmd = cmd + CMD_SEPARATOR + s;
        }
        return cmd;
    }

    /**
     * Returns the size fields that follow the header, from index `maxCount` on. For example
     * "0::sendDataInfo::22500::100::50" split gives [0, sendDataInfo, 22500, 100, 50], so the
     * result is ["100", "50"].
     */
    private ArrayList<String> getFileSize(String[] ass, boolean isResend) {
        int maxCount = isResend ? 5 : 3;   // "id::cmd::port::offset::index::sizes..." skips 5; "id::cmd::port::sizes..." skips 3
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < ass.length; i++) {
            MMLog.d("cmd list : " + ass[i]);
            if (i >= maxCount) {
                list.add(ass[i]);
            }
        }
        return list;
    }

    /**
     * Lists the main file size first, then the length of each file from `getSubfileList` in the
     * order it returns them. This order must match what the receiver sums and passes to
     * `RecvFileData`; a null sub-list leaves only the main size.
     */
    private ArrayList<String> getFileSize(String fileSize, String Dir, String Name) {
        ArrayList<File> subfileList = WirelessQMoveUtils.getSubfileList(Dir, Name);
        ArrayList<String> list = new ArrayList<String>();
        list.add(fileSize);
        if (subfileList != null) {
            for (File f : subfileList) {
                list.add(String.valueOf(f.length()));
            }
        }
        return list;
    }

    /**
     * Calls `stop()` on the `SendFileData` itself, not `interrupt`, and forgets it.
     */
    private void stopSendBackupDataThread() {
        if (mSendBackupDataThread != null) {
            MMLog.e("[SocketConnectionManager]  stopSendBackupDataThread 11");
            mSendBackupDataThread.stop();
            mSendBackupDataThread = null;
        }
    }

    //receive file client
    private void startRecvBackupDataThread(String dir, String name, long datasize, int port,
                                           long Offset, String index, String remoteIp, ArrayList<String> list) {
        // `datasize` is the sum of all entries in `list`, and `Offset` with `index` lets a resend
        // continue a partial transfer. Like the sender, only the object is built here.
        stopRecvBackupDataThread();

        if (!TextUtils.isEmpty(dir) && !TextUtils.isEmpty(name)) {
            mRecvBackupDataThread = new RecvFileData(dir, name,
                    datasize, remoteIp, port, Offset, index, mConnectionCallback, list);
        } else {
            mConnectionCallback.onErrorListener(WirelessQMoveErrorCode.NOT_FOUND_FILE, "filedir/name is null or empty");
        }
    }

    private void stopRecvBackupDataThread() {
        if (mRecvBackupDataThread != null) {
            mRecvBackupDataThread.stop();
            mRecvBackupDataThread = null;
        }
    }

    /**
     * An empty dir reports `NOT_FOUND_FILE` and never calls `socketServerReady`, so the server
     * then sends no `multiFileTransReadyOk`.
     */
    private void startRecvMultiFileTransThread(String dir, int fileCnt, int port, String remoteIp, ISocketServerReady socketServerReady) {
        stopRecvMultifileTransTrhead();
        if (TextUtils.isEmpty(dir)) {
            mConnectionCallback.onErrorListener(WirelessQMoveErrorCode.NOT_FOUND_FILE, "filedir is null or empty");
        } else {
            RecvMultiFileData pThis = new RecvMultiFileData(dir, fileCnt, port,
                    mConnectionCallback, socketServerReady);
            mRecvMultiFileTransThread = new Thread(pThis);
            mRecvMultiFileTransThread.start();
        }
    }

    private void stopRecvMultifileTransTrhead() {
        if (mRecvMultiFileTransThread != null) {
            if (!mRecvMultiFileTransThread.isInterrupted()) {
                mRecvMultiFileTransThread.interrupt();
                mRecvMultiFileTransThread = null;
            }
        }
    }

    /**
     * A null or empty list reports `NOT_FOUND_FILE` and builds no sender. `size` is the byte total
     * that was summed when the list was set.
     */
    private void startSendMultiFileTransThread(ArrayList<String> fileList, long size,
                                               String remoteIp, int port) {
        stopSendMultifileTransTrhead();
        if ((fileList != null) && (fileList.size() > 0)) {
            mSendMultiFileTransThread = new SendMultiFileData(mContext,
                    fileList, size, remoteIp, port, mConnectionCallback);
        } else {
            mConnectionCallback.onErrorListener(WirelessQMoveErrorCode.NOT_FOUND_FILE, "filedir is null or empty");
        }
    }

    private void stopSendMultifileTransTrhead() {
        if (mSendMultiFileTransThread != null) {
            mSendMultiFileTransThread.stop();
            mSendMultiFileTransThread = null;
        }
    }

    /**
     * Receives the speed-check data, connecting to the client's address on the port that the
     * command line carried.
     */
    private void startRecvSpeedCheckThread(String dir, int port, String remoteIp) {
        stopRecvSpeedCheckThread();

        mRecvSpeedCheckThread = new Thread(
                new RecvSpeedCheck(dir, remoteIp, port, mConnectionCallback));
        mRecvSpeedCheckThread.start();
    }

    private void stopRecvSpeedCheckThread() {
        if (mRecvSpeedCheckThread != null) {
            if (!mRecvSpeedCheckThread.isInterrupted()) {
                mRecvSpeedCheckThread.interrupt();
                mRecvSpeedCheckThread = null;
            }
        }
    }

    /**
     * The result is "cmd::25500"; the client builds the same text itself and sends it once this
     * worker reports ready.
     */
    private String startSendSpeedCheckThread(String dir, int sendSize, String cmd, String remoteIp,
                                             ISocketServerReady socketServerReady) {
        stopSendSpeedCheckThread();
        MMLog.d("check speed ====");

        String Cmd = cmd + CMD_SEPARATOR + PORT_SPEED_CHECK;

        mSendSpeedCheckThread = new Thread(new SendSpeedCheck(dir, remoteIp,
                sendSize, mConnectionCallback, socketServerReady));
        mSendSpeedCheckThread.start();
        return Cmd;
    }

    private void stopSendSpeedCheckThread() {
        if (mSendSpeedCheckThread != null) {
            if (!mSendSpeedCheckThread.isInterrupted()) {
                mSendSpeedCheckThread.interrupt();
                mSendSpeedCheckThread = null;
            }
        }
    }

    /**
     * Stores the id and tells the callback. It needs the callback from `init`, so a `stop()`
     * before `init` fails here.
     */
    private void updateCurrentServerClientId(int clientId) {
        MMLog.d("update current ClientID : " + clientId);
        mCurrentClientID = clientId;
        mConnectionCallback.onUpdateCurrentClientId(clientId);
    }

    public int getCurrentServerClientId() {
        return mCurrentClientID;
    }

    /**
     * Server mode only: `mServer` is null in a manager that was only set up as a client.
     */
    public String getConnectionClientIpAddr(int clientId) {
        return mServer.getClientIpAddr(clientId);
    }

    /**
     * Returns null when no client is current (-1) or when the current id has no map entry.
     */
    public String getCurrentConnectionClientIpAddr() {
        return mServer.getClientIpAddr(mCurrentClientID);
    }

    /**
     * In client mode the client's maps are never filled, so this is skipped.
     */
    public void removeClientSockMap(int clientId) {
        if (mMode == QMOVE_MODE.SERVER) {
            mServer.removeClientSockMap(clientId);
        }
    }

    /**
     * Sums only files that exist, but every path counts toward the file count. Two paths, one of
     * 100 bytes and one missing, give count 2 and size 100, and both values go into
     * `multiFileTransNoti`.
     */
    public void setSendMultiFileTrans(ArrayList<String> path) {
        mMultiFileTransList = path;

        mMultiFileTransSize = 0;
        for (String filePath : mMultiFileTransList) {
            File file = new File(filePath);
            if (file.exists()) {
                mMultiFileTransSize += file.length();
            }
        }
        MMLog.d("MultiFile Count : " + mMultiFileTransList.size() + ", Size : " + mMultiFileTransSize);
    }

    public void setApAdrress(String address) {
        mApIpAddress = address;
    }

    /**
     * Acts only in client mode with a client present; it stops the backup sender but leaves the
     * command connection open.
     */
    public void stopTrans() {
        if (mMode != QMOVE_MODE.SERVER && mClient != null && mSendBackupDataThread != null) {
            mSendBackupDataThread.stop();
        }
    }

    /**
     * Base class of both roles. It holds the per-id socket and reader-thread maps (only the server
     * fills them), the `mIsStart` flag that readers check, the connect or accept thread `mThread`
     * running `mThreadRunnable`, and the most recent reader thread.
     */
    public abstract class QMoveSocket {

        /**
         * Keyed by client id. These are concurrent maps because the accept thread, the reader
         * threads and outside callers all add and remove entries.
         */
        protected ConcurrentHashMap<Integer, MultiClientSocket> mMultiClientSocketMap = new ConcurrentHashMap<Integer, MultiClientSocket>();
        protected ConcurrentHashMap<Integer, Thread> mMultiClientCommunicationThreadMap = new ConcurrentHashMap<Integer, Thread>();
        /**
         * Set just after the connect or accept thread starts and cleared first in `stopThread`. A
         * reader that sees false treats the line it just read as a disconnect.
         */
        protected boolean mIsStart = false;
        protected Thread mThread = null;
        /**
         * Thread subclass that keeps its runnable, so the client can change the reader's id after
         * start once `setClientId` arrives.
         */
        public class CommunicationThread extends Thread {
            CommunicationThreadRunnable mCommunicationRunnable;

            public CommunicationThread(CommunicationThreadRunnable runnable) {
                super(runnable);
                mCommunicationRunnable = runnable;
            }

            public void setClientId(int clientId) {
                mCommunicationRunnable.setClientId(clientId);
            }
        }

        /**
         * Only the newest reader. The server overwrites it on every accept, so older readers are
         * reached through `mMultiClientCommunicationThreadMap`.
         */
        protected CommunicationThread mCommunicationThread = null;
        protected Runnable mThreadRunnable;

        public class CommunicationThreadRunnable implements Runnable {

            private Socket mClientSocket;
            private BufferedReader mInput;
            private int mClientId;
            public void setClientId(int clientId) {
                mClientId = clientId;
            }

            /**
             * If the input stream cannot be opened, the server reports an error only when this
             * socket is the current client. The entry is then removed and the socket closed, and
             * `mInput` stays null.
             */
            public CommunicationThreadRunnable(Socket socket, int clientId) {
                mClientSocket = socket;
                mClientId = clientId;

                try {
                    mInput = new BufferedReader(new InputStreamReader(mClientSocket.getInputStream()));
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mMode == QMOVE_MODE.SERVER) {
                        if (mClientId != -1) {
                            if (mClientId == mCurrentClientID) {
                                mConnectionCallback.onErrorListener(WirelessQMoveErrorCode.CLIENT_SOCKET_EXCEPTION, "server client socket exception");
                            }
                        }
                    }

                    removeClientSockMap(mClientId);

                    if (mClientSocket != null) {
                        if (!mClientSocket.isClosed()) {
                            try {
                                mClientSocket.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }

            /**
             * Loops on `readLine` until it is interrupted. Every exit path calls
             * `onStopCommunication` once for this id.
             */
            @Override
            public void run() {
                mConnectionCallback.onStartCommunicaiton(mClientId);
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        String read = mInput.readLine();
                        // A null line means the peer closed the stream. A line that arrives after
                        // the manager was stopped is dropped and handled as a close as well.
                        if (!mIsStart || read == null) { //close
                            mClientSocket.close();
                            // On the server, only a disconnect of the current paired client is
                            // reported as an error; other clients are just logged. A client always
                            // reports the loss.
                            if (mMode == QMOVE_MODE.SERVER) {
                                if (mClientId != -1 && mClientId == mCurrentClientID) {
                                    mConnectionCallback.onErrorListener(WirelessQMoveErrorCode.READ_INPUTSTREAM_IS_NULL, "read line is null");
                                } else {
                                    MMLog.d("not pair client disconnect : " + mClientId);
                                }
                            } else {
                                mConnectionCallback.onErrorListener(WirelessQMoveErrorCode.READ_INPUTSTREAM_IS_NULL, "read line is null");
                            }
                            // Removes this connection from the maps, which also interrupts this
                            // same thread, and clears the current id if it was this client.
                            removeClientSockMap(mClientId);
                            Thread.currentThread().interrupt(); //stop
                            mConnectionCallback.onStopCommunication(mClientId);
                            return;
                        } else {
                            // Parsing comes first, because it may start workers or send a reply;
                            // only then does the callback see the raw line, including its id
                            // prefix.
                            parserResopnse(read, mClientId);
                            mConnectionCallback.onReceiveMsg(read, mClientId);
                        }
                    } catch (SocketException e) {
                        e.printStackTrace();
                        //Socket has been closed
                        if (mMode == QMOVE_MODE.SERVER && mClientId != -1 && mClientId == mCurrentClientID) {
                            mConnectionCallback.onErrorListener(WirelessQMoveErrorCode.CLIENT_SOCKET_EXCEPTION, e.getMessage());
                        } else {
                            mConnectionCallback.onErrorListener(WirelessQMoveErrorCode.CLIENT_SOCKET_EXCEPTION, e.getMessage());
                        }
                        removeClientSockMap(mClientId);
                        Thread.currentThread().interrupt();
                        mConnectionCallback.onStopCommunication(mClientId);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (mMode == QMOVE_MODE.SERVER && mClientId != -1 && mClientId == mCurrentClientID) {
                            mConnectionCallback.onErrorListener(WirelessQMoveErrorCode.CLIENT_SOCKET_EXCEPTION, e.getMessage());
                        } else {
                            mConnectionCallback.onErrorListener(WirelessQMoveErrorCode.CLIENT_SOCKET_EXCEPTION, e.getMessage());
                        }
                        removeClientSockMap(mClientId);
                        Thread.currentThread().interrupt();
                        mConnectionCallback.onStopCommunication(mClientId);
                        return;
                    }
                }
                // Reached only when the thread is interrupted between two reads.
                mConnectionCallback.onStopCommunication(mClientId);
            }
        }

        /**
         * Wraps the socket in a new auto-flushing `PrintWriter` on each call. `println` ends the
         * line, which the peer's `readLine` waits for. Every exception is printed and swallowed,
         * so the caller never learns that a send failed.
         */
        public void remoteWriteMsg(String text, Socket aliveCheckSocket) {
            MMLog.d("send msg to Server: " + text);
            PrintWriter out;
            try {
                out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(aliveCheckSocket.getOutputStream())), true);
                out.println(text);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The thread goes into the map before it starts, so a fast disconnect inside `run` can
         * already find and remove it.
         */
        protected void startCommunicationThread(Socket clientSocket, int clientId) {
            mCommunicationThread = new CommunicationThread((new CommunicationThreadRunnable(clientSocket, clientId)));
            mMultiClientCommunicationThreadMap.put(clientId, mCommunicationThread);
            mCommunicationThread.start();
        }

        public boolean isRunning() {
            return mIsStart;
        }

        /**
         * Interrupts only the newest reader; this does not wake a `readLine` that is blocked,
         * which ends only when the socket is closed.
         */
        protected void stopCommunicationThread() {
            if (mCommunicationThread != null) {
                if (!mCommunicationThread.isInterrupted()) {
                    mCommunicationThread.interrupt();
                    mCommunicationThread = null;
                }
            }
        }

        /**
         * `mIsStart` becomes true only after the thread starts. On the client, the reader begins
         * at least 2 seconds later, after `ClientThread`'s sleep and connect.
         */
        protected void startThread() {
            mThread = new Thread(mThreadRunnable);
            mThread.start();
            MMLog.d("Start Socket thread ====");
            mIsStart = true;
        }

        /**
         * The flag is cleared before the interrupt so that readers treat their next line as a
         * close. The interrupt does not wake a blocked accept or connect, so the server loop ends
         * through the closed `ServerSocket`. The 20 ms sleep gives the thread a moment to leave.
         */
        protected void stopThread() {
            mIsStart = false;
            if (mThread != null) {
                if (!mThread.isInterrupted()) {
                    MMLog.d("Stop Socket thread ====");
                    mThread.interrupt();
                    mThread = null;
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Server only: interrupts the reader, closes its socket so a blocked `readLine` throws,
         * and drops both map entries. It reports -1 when no client is left, and again through
         * `updateCurrentServerClientId` when the removed id was the current one. It is safe for
         * ids that are not in the maps.
         */
        public void removeClientSockMap(int clientId) {
            if (mMode == QMOVE_MODE.SERVER) {
                MMLog.d("stop communication thread : " + clientId);

                Thread thread = mMultiClientCommunicationThreadMap.get(clientId);
                if (thread != null) {
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                }
                mMultiClientCommunicationThreadMap.remove(clientId);

                MMLog.d("close clientSocket : " + clientId);
                MultiClientSocket multiClientSocket = mMultiClientSocketMap.get(clientId);
                if (multiClientSocket != null) {
                    if (multiClientSocket.socket != null) {
                        if (!multiClientSocket.socket.isClosed()) {
                            try {
                                multiClientSocket.socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                MMLog.d("remove clientSocketMap : " + clientId);
                mMultiClientSocketMap.remove(clientId);

                int multiClientSize = mMultiClientSocketMap.size();
                MMLog.d("Multi client socket map size : " + multiClientSize);

                if (multiClientSize == 0) {
                    mConnectionCallback.onUpdateCurrentClientId(-1);
                }

                if (clientId == getCurrentServerClientId()) {
                    updateCurrentServerClientId(-1);
                    mConnectionCallback.onUpdateCurrentClientId(-1);
                }
            }
        }

        /**
         * Gets every non-null line with its reader's client id, before the callback sees it.
         */
        abstract void parserResopnse(String read, int clientId);
    }

    /**
     * Client role: connects to the server, adopts the id that the server's `setClientId` line
     * carries, and then sends commands that start transfers.
     */
    public class ClientImpl extends QMoveSocket implements ISocketCommunication {
        protected Socket mClientSocket;
        /**
         * Stays -1 until `setClientId` arrives; `sendCmd` refuses to send while it is -1.
         */
        private int mClientId = -1;
        /**
         * The peer's host address without '/' or port. Every worker on the client side connects
         * back to it.
         */
        private String mRemoteIPAddress;
        /**
         * `mIndex` and `mOffsetForResend` come from the server's `getBackupSizeRsp` and are copied
         * into the next `resendBackupData`.
         */
        private String mIndex;
        private long mOffsetForResend = 0;
        public ClientImpl() {
            MMLog.d("ClientImpl()");
            mThreadRunnable = new ClientThread();
        }

        @Override
        public void start() {
            // A second start while one is running is ignored; otherwise `stop()` clears leftovers
            // of an earlier run before a new connect thread begins.
            if (isRunning()) {
                MMLog.d("[SocketConnectionManager] Socket alread started so return");
                return;
            }

            stop();
            startThread();
        }

        @Override
        public void stop() {
            stopThread();
            stopCommunicationThread();
            closeSocketclient();
            stopReceiveDeviceInfoThread();
            stopAliveTrackingThread();
        }

        /**
         * Waits 2 seconds, then connects to `mApIpAddress`. The reader starts with id -1 and gets
         * its real id from `setClientId`. On a `ConnectException` it waits 300 ms and retries once
         * at the ARP p2p address; `setRemoteAddress` is skipped there because `retryConnect` sets
         * the address itself.
         */
        class ClientThread implements Runnable {
            @Override
            public void run() {
                try {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    tryConnect();
                    setRemoteAddress();
                    startCommunicationThread(mClientSocket, mClientId);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (ConnectException e) {
                    e.printStackTrace();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    if (retryConnect()) {
                        startCommunicationThread(mClientSocket, mClientId);
                    } else { //reconnect fail
                        MMLog.e("connectException reconnect client");
                        mConnectionCallback.onErrorListener(WirelessQMoveErrorCode.COMMUNICATION_CONNECT_EXCEPTION, "connectException reconnect client");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    mIsStart = false;
                    mConnectionCallback.onErrorListener(WirelessQMoveErrorCode.COMMUNICATION_CONNECT_EXCEPTION, "IOException connect client");
                }
            }

            /**
             * Turns the socket's remote address text into a bare host. The regex removes the
             * trailing ":port", then the part up to the first '/' is cut off: "name/a.b.c.d:34600"
             * becomes "name/a.b.c.d" and then "a.b.c.d".
             */
            private void setRemoteAddress() {
                mRemoteIPAddress = mClientSocket.getRemoteSocketAddress().toString();
                MMLog.d("Remote IP Address : " + mRemoteIPAddress);

                Pattern pattern = Pattern.compile("^\\s*(.*?):(\\d+)\\s*$");
                Matcher match = pattern.matcher(mRemoteIPAddress);
                if (match.matches()) {
                    mRemoteIPAddress = match.group(1);
                }

                int strStartIdx = mRemoteIPAddress.indexOf("/");
                if (strStartIdx != -1) {
                    mRemoteIPAddress = mRemoteIPAddress.substring(strStartIdx + 1, mRemoteIPAddress.length());
                }

                mRemoteIPAddress = mRemoteIPAddress.replace("/", "");
                MMLog.d("Remote IP Address : " + mRemoteIPAddress);
            }

            /**
             * The local address is read only for the log. The connect has no timeout, so it blocks
             * until the connection is made or refused.
             */
            private void tryConnect() throws IOException {
                String clientIP = WirelessQMoveUtils.getWifiLocalIpAddress();
                MMLog.d("Local Address : " + clientIP);

                String apAddress = mApIpAddress;
                MMLog.d("[SocketConnectionManager]AP Address : " + apAddress);

                mClientSocket = new Socket();
                mClientSocket.connect(new InetSocketAddress(apAddress.replace("/", ""), SERVERPORT));
            }

            /**
             * Sets `mRemoteIPAddress` to the ARP result even when that is null; it returns false
             * when no p2p entry exists or the connect fails.
             */
            private boolean retryConnect() {
                String apAddress = getRemoteIpAddress();
                MMLog.e("apAddress : " + apAddress);
                mRemoteIPAddress = apAddress;
                if (apAddress != null) {
                    try {
                        mClientSocket = new Socket();
                        mClientSocket.connect(new InetSocketAddress(apAddress.replace("/", ""), SERVERPORT));
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                } else {
                    return false;
                }
            }

            // Looks up the first p2p entry in the ARP table
            private String getRemoteIpAddress() {
                // Splits each line on runs of spaces and takes field 0 of the first line that
                // contains "p2p" and has at least 4 fields. It returns null if there is no such
                // line or the file cannot be read.
                String remoteIp = null;
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader("/proc/net/arp"));
                    String line;
                    while ((line = br.readLine()) != null) {
                        String[] splitted = line.split(" +");
                        if ((splitted != null) && (splitted.length >= 4)) {
                            if (line.contains("p2p")) {
                                remoteIp = splitted[0];
                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return remoteIp;
            }
        }

        private void startAliveTrackingThread(int clientId) {
        }

        private void stopAliveTrackingThread() {
        }

        /**
         * The field becomes null only when the close succeeds.
         */
        private void closeSocketclient() {
            if (mClientSocket != null) {
                try {
                    mClientSocket.close();
                    mClientSocket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void sendCmd(String data) {
            // Always uses the id that the server assigned to this client.
            sendCmd(data, mClientId);
        }

        @Override
        public void sendCmd(String data, int clientId) {
            // Drops the message silently while there is no open socket or before the id has
            // arrived. The clientId argument is not used; the prefix is always `mClientId`.
            if (mClientSocket == null || mClientSocket.isClosed()) {
                return;
            }

            if (mClientId == -1) {
                MMLog.e("invalid clientId");
                return;
            }

            // Dispatch below works on the prefixed text, for example "speedCheck" becomes
            // "2::speedCheck".
            data = mClientId + CMD_SEPARATOR + data;
            // Starts the device-info listener on `PORT_GETINFO + id` and writes
            // "id::getInfo::port::id" only once the listener is ready; for id 2 that is
            // "2::getInfo::12502::2". The peer reads field 2, the port.
            if (data.contains(CMD_GETINFO)) {
                MMLog.w("CMD_GETINFO");
                String cmd = data + CMD_SEPARATOR + (PORT_GETINFO + mClientId) + CMD_SEPARATOR + mClientId;
                final Socket socket1 = mClientSocket;
                final String cmdTmpMsg = cmd;
                startReceiveDeviceInfoThread(data, mClientId, new ISocketServerReady() {
                    @Override
                    public void onSocketServerReady() {
                        MMLog.d("[sendCmd] onSocketServerReady - getInfo : " + cmdTmpMsg);
                        remoteWriteMsg(cmdTmpMsg, socket1);
                    }

                    @Override
                    public void onSocketServerReadyFailed() {
                        MMLog.e("[sendCmd] onSocketServerFailed - getInfo");
                    }
                });
            } else if (data.contains(CMD_SEND_DATAINFO)) {
                MMLog.w("CMD_SEND_DATAINFO");
                File file = new File(mSendBackupFileDir + "/" + mSendBackupFileName);
                String size = String.valueOf(file.length());
                String cmd = data + CMD_SEPARATOR + PORT_GETDATA;
                ArrayList<String> list = getFileSize(size, mSendBackupFileDir, mSendBackupFileName);

                cmd = getCommand(cmd, list);
                MMLog.d("cmd : " + cmd);
                final Socket socket1 = mClientSocket;
                final String tmpMsg = cmd;
                startSendBackupDataThread(mSendBackupFileDir, mSendBackupFileName, PORT_GETDATA, data, mRemoteIPAddress,
                        (long) 0, "", new ISocketServerReady() {
                            @Override
                            public void onSocketServerReady() {
                                MMLog.d("onSocketServerReady - sendData");
                                remoteWriteMsg(tmpMsg, socket1);
                            }

                            @Override
                            public void onSocketServerReadyFailed() {
                                MMLog.d("onSocketServerFailed - sendData");
                            }
                        });
            } else if (data.contains(CMD_SPEED_CHECK)) {
                MMLog.w("CMD_SPEED_CHECK");
                final Socket socket1 = mClientSocket;
                String tmpMsg = data + CMD_SEPARATOR + PORT_SPEED_CHECK;
                final String nameTmpMsg = tmpMsg;
                startSendSpeedCheckThread(mCacheDir, PORT_SPEED_CHECK, data, mRemoteIPAddress, new ISocketServerReady() {
                    @Override
                    public void onSocketServerReady() {
                        MMLog.d("onSocketServerReady - speedCheck");
                        remoteWriteMsg(nameTmpMsg, socket1);
                    }

                    @Override
                    public void onSocketServerReadyFailed() {
                        MMLog.d("onSocketServerFailed - speedCheck");
                    }
                });
            } else if (data.contains(CMD_MULTI_FILE_TRANS)) {
                MMLog.w("CMD_MULTI_FILE_TRANS");
                int port = PORT_MULTI_FILE_TRANS + mClientId;
                String cmd = data + CMD_SEPARATOR + port + CMD_SEPARATOR +
                        mMultiFileTransList.size() + CMD_SEPARATOR + mMultiFileTransSize;

                remoteWriteMsg(cmd, mClientSocket);
            } else if (data.contains(CMD_GET_LBFSIZE)) {
                MMLog.w("CMD_GET_LBFSIZE");
                remoteWriteMsg(data, mClientSocket);
                MMLog.d("[SocketConnectionManager]Client To Server Send msg : " + data);
            } else if (data.contains(CMD_RESEND_DATAINFO)) {
                MMLog.w("CMD_RESEND_DATAINFO");

                File file = new File(mSendBackupFileDir + "/" + mSendBackupFileName);
                String size = String.valueOf(file.length());
                String Offset = String.valueOf(mOffsetForResend);
                String index = mIndex;
                String cmd = data + CMD_SEPARATOR + PORT_GETDATA + CMD_SEPARATOR + Offset + CMD_SEPARATOR + index;
                ArrayList<String> list = getFileSize(size, mSendBackupFileDir, mSendBackupFileName);
                cmd = getCommand(cmd, list);
                final Socket socket1 = mClientSocket;
                final String tmpMsg = cmd;
                startSendBackupDataThread(mSendBackupFileDir, mSendBackupFileName, PORT_GETDATA, data, mRemoteIPAddress,
                        mOffsetForResend, mIndex, new ISocketServerReady() {
                            @Override
                            public void onSocketServerReady() {
                                MMLog.d("[SocketConnectionManager]onSocketServerReady - sendData");
                                remoteWriteMsg(tmpMsg, socket1);
                            }

                            @Override
                            public void onSocketServerReadyFailed() {
                                MMLog.d("[SocketConnectionManager]onSocketServerFailed - sendData");
                            }
                        });
            } else {
                remoteWriteMsg(data, mClientSocket);
            }
        }

        @Override
        void parserResopnse(String read, int clientId) {
            // The server asked for this device's info. Field 2 is the port the server listens on,
            // and it is passed to `SendDeviceInfo` together with the server address.
            if (read.contains(CMD_GETINFO)) {
                MMLog.d("CMD GETINFO");

                String[] ints = read.split(CMD_SEPARATOR);
                int requestClientId = Integer.valueOf(ints[2]);
                startSendDeviceInfoThread(requestClientId, mRemoteIPAddress);

            } else if (read.contains(REMOTE_MSG_ALREADY_CONNECTED_DEVICE)) {
                MMLog.d("REMOTE_MSG_ALREADY_CONNECTED_DEVICE");
                mConnectionCallback.onErrorListener(WirelessQMoveErrorCode.REMOTE_MSG_ALREADY_CONNECTED_DEVICE, REMOTE_MSG_ALREADY_CONNECTED_DEVICE);
                stopAliveTrackingThread();
            } else if (read.contains(CMD_SET_CLIENTID)) {
                MMLog.d("CMD CMD_SET_CLIENTID");

                String[] ints = read.split(CMD_SEPARATOR);
                mClientId = Integer.valueOf(ints[0]);
                mCommunicationThread.setClientId(mClientId);

                updateCurrentServerClientId(mClientId);

                mConnectionCallback.onUpdateCurrentClientId(mClientId);
                mConnectionCallback.onSetClientIdComplete();

                // acknowledge the assigned id to the server
                mClient.sendCmd(CMD_SET_CLIENTID, mClientId);
                startAliveTrackingThread(mClientId);
            } else if (read.contains(CMD_MULTI_FILE_TRANS_READY_OK)) {
                MMLog.d("CMD CMD_MULTI_FILE_TRANS_READY_OK");
                int port = PORT_MULTI_FILE_TRANS + mClientId;
                startSendMultiFileTransThread(mMultiFileTransList, mMultiFileTransSize,
                        mRemoteIPAddress, port);
            } else if (read.contains(CMD_GET_LBFSIZE_RSP)) {
                MMLog.d("[SocketConnectionManager] CMD_RESEND_DATAINFO_RSP");
                MMLog.d("read  " + read);
                String[] strOffsetArray = read.split(CMD_SEPARATOR);   //"id::cmd::offset::index"
                String strOffset = strOffsetArray[2];
                String strIndex = strOffsetArray[3];
                MMLog.d("strOffset " + strOffset);
                MMLog.d("strIndex " + strIndex);
                long longOffset = Long.parseLong(strOffset);
                MMLog.d("long Offset " + longOffset);
                mOffsetForResend = longOffset;
                mIndex = strIndex;
                sendCmd(SocketConnectionManager.CMD_RESEND_DATAINFO);
            }
        }
    }

    /**
     * Server role: accepts clients on `SERVERPORT`, keeps one as the current pair, answers its
     * commands and rejects commands from the others.
     */
    public class ServerImpl extends QMoveSocket implements ISocketCommunication {
        public ServerImpl() {
            MMLog.d("ServerImpl()");
            mThreadRunnable = new ServerThread();
        }

        class ServerThread implements Runnable {
            @Override
            public void run() {
                // `setReuseAddress` is set before `bind` so that a restart soon after a close can
                // bind again. If the bind fails, the socket is closed and the thread ends without
                // accepting.
                try {
                    mServerSocket = new ServerSocket();
                    mServerSocket.setReuseAddress(true);
                    mServerSocket.bind(new InetSocketAddress(SERVERPORT));
                } catch (IOException e) {
                    e.printStackTrace();
                    MMLog.e("EADDRINUSE ERROR");
                    closeSocketServer();
                    return;
                }

                // Closing `mServerSocket` (from `stop`) makes `accept` throw a `SocketException`,
                // which ends the loop.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        MMLog.d("Server IP : " + mServerSocket.getInetAddress().getHostAddress());
                        Socket clientSocket = null;
                        try {
                            clientSocket = mServerSocket.accept();
                        } catch (SocketTimeoutException e) {
                            continue;
                        } catch (SocketException e) {
                            //Socket has been closed
                            MMLog.d("[SocketConnectionManager]SocketException");
                            break;
                        }
                        String ipAddr = getRemoteIpAddress(clientSocket);
                        int port = getRemotePort(clientSocket);
                        String macAddr = getRemoteMacAddress(ipAddr);
                        MMLog.d("Remote IP Address : " + ipAddr);
                        MMLog.d("Remote Port : " + port);
                        MMLog.d("Remote Mac Address : " + macAddr);

                        // The first connection becomes current. A later one from the same MAC as
                        // the current client replaces it: the old reader is interrupted and the
                        // new id becomes current. A different MAC gets an id but stays
                        // non-current. Two connections whose MAC cannot be resolved also compare
                        // equal here.
                        if (getCurrentServerClientId() == -1) {
                            //first connection
                            updateCurrentServerClientId(mConnectClientCnt);
                        } else {
                            MultiClientSocket multiClientSocket = mMultiClientSocketMap.get(getCurrentServerClientId());
                            String currentMac = multiClientSocket.remoteMacAddress;
                            if (TextUtils.equals(currentMac, macAddr)) {
                                MMLog.e("same device connection. not already device.");
                                Thread thread = mMultiClientCommunicationThreadMap.get(getCurrentServerClientId());
                                if (thread != null) {
                                    if (!thread.isInterrupted()) {
                                        thread.interrupt();
                                    }
                                }

                                updateCurrentServerClientId(mConnectClientCnt);
                            }
                        }

                        // Every accepted socket is stored and read, even a non-current one, so
                        // that it can receive `AlreadyConnectedDevice`. Ids run 0, 1, 2 and so on,
                        // and a reconnect also takes a new id.
                        mMultiClientSocketMap.put(
                                mConnectClientCnt, new MultiClientSocket(clientSocket, port, ipAddr, macAddr));

                        startCommunicationThread(clientSocket, mConnectClientCnt);
                        MMLog.d("success connect client ID is " + mConnectClientCnt);
                        mConnectClientCnt++;
                        MMLog.d("success connect client next id is " + mConnectClientCnt);
                    } catch (IOException e) {
                        e.printStackTrace();
                        MMLog.e("exception occur, thread loop break");
                        closeSocketServer();
                        break;
                    }
                }
                closeSocketServer();
            }
        }

        /**
         * Removes ":port" and any '/': "/a.b.c.d:5000" becomes "a.b.c.d".
         */
        private String getRemoteIpAddress(Socket socket) {
            String remoteIp = socket.getRemoteSocketAddress().toString().trim();
            MMLog.d("Remote IP Address : " + remoteIp);

            Pattern pattern = Pattern.compile("^\\s*(.*?):(\\d+)\\s*$");
            Matcher match = pattern.matcher(remoteIp);
            if (match.matches()) {
                remoteIp = match.group(1);
            }

            remoteIp = remoteIp.replace("/", "");
            return remoteIp;
        }

        /**
         * Returns the digits after the last ':' of the address text, or -1 if the text does not
         * match.
         */
        private int getRemotePort(Socket socket) {
            int result = -1;
            String remoteIp = socket.getRemoteSocketAddress().toString().trim();

            Pattern pattern = Pattern.compile("^\\s*(.*?):(\\d+)\\s*$");
            Matcher match = pattern.matcher(remoteIp);
            if (match.matches()) {
                result = Integer.parseInt(match.group(2));
            }
            return result;
        }

        // Looks up the MAC address of the given IP in the ARP table
        private String getRemoteMacAddress(String remoteIp) {
            if (remoteIp == null) {
                return null;
            }

            String remoteMac = null;
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader("/proc/net/arp"));
                String line;
                while ((line = br.readLine()) != null) {
                    String[] splitted = line.split(" +");
                    if ((splitted != null) && (splitted.length >= 4)) {
                        String device = splitted[0];

                        //Basic sanity check
                        if (remoteIp.equals(device)) {
                            String mac = splitted[3];

                            if (mac.matches("..:..:..:..:..:..")) {
                                remoteMac = mac;
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return remoteMac;
        }

        private ServerSocket mServerSocket;

        /**
         * Closing wakes a blocked `accept` with a `SocketException`. The field is cleared only
         * when the close succeeds.
         */
        private void closeSocketServer() {
            if (mServerSocket != null) {
                try {
                    mServerSocket.close();
                    mServerSocket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void start() {
            if (isRunning()) {
                MMLog.d("[SocketConnectionManager] Socket alread started so return");
                return;
            }

            stop();
            startThread();
            mConnectionCallback.onStartServer();
        }

        @Override
        public void stop() {
            closeSocketServer();

            for (int i = 0; i < mConnectClientCnt; i++) {
                try {
                    MultiClientSocket multiClientSocket = mMultiClientSocketMap.get(i);
                    if (multiClientSocket != null) {
                        if (multiClientSocket.socket != null) {
                            if (!multiClientSocket.socket.isClosed()) {
                                multiClientSocket.socket.close();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mMultiClientSocketMap.clear();
            mConnectClientCnt = 0;

            for (int i = 0; i < mConnectClientCnt; i++) {
                Thread thread = mMultiClientCommunicationThreadMap.get(i);
                if (thread != null) {
                    if (thread.isAlive()) {
                        thread.interrupt();
                    }
                }
            }
            mMultiClientCommunicationThreadMap.clear();
            // Clears `mIsStart` and stops the accept thread; `onStopServer` is reported only if
            // `init` has set a callback.
            stopThread();
            stopCommunicationThread();
            if (mConnectionCallback != null) {
                mConnectionCallback.onStopServer();
            }
        }

        @Override
        public void sendCmd(String data) {
            // Sends to the current paired client; with no current client (-1) the lookup finds no
            // entry and only logs.
            sendCmd(data, mCurrentClientID);
        }

        @Override
        public void sendCmd(String data, int clientId) {
            if (mMultiClientSocketMap.isEmpty()) {
                //activity is destroy and then AD send, it will be occur. not solution of this case
                return;
            }
            MultiClientSocket multiClientSocket = mMultiClientSocketMap.get(clientId);
            if (multiClientSocket != null) {
                final Socket socket = multiClientSocket.socket;
                if (socket == null || socket.isClosed()) {
                    MMLog.e("client socket already close or null");
                    return;
                }

                // Puts the target's own id in front. This is how `setClientId` delivers the id:
                // the client reads field 0.
                data = clientId + CMD_SEPARATOR + data;
                // Like the client side, the line "id::getInfo::port::id" is written only after the
                // device-info listener on `PORT_GETINFO + id` reports ready.
                if (data.contains(CMD_GETINFO)) {
                    final String nameTmpMsg = data + CMD_SEPARATOR + (PORT_GETINFO + clientId) + CMD_SEPARATOR + clientId;
                    startReceiveDeviceInfoThread(data, clientId, new ISocketServerReady() {
                        @Override
                        public void onSocketServerReady() {
                            MMLog.d("onSocketServerReady - getInfo");
                            remoteWriteMsg(nameTmpMsg, socket);
                        }

                        @Override
                        public void onSocketServerReadyFailed() {
                            MMLog.e("onSocketServerFailed - getInfo");
                        }
                    });
                    return;
                } else if (data.contains(CMD_MULTI_FILE_TRANS_READY_OK)) {
                    remoteWriteMsg(data, socket);
                } else {
                    remoteWriteMsg(data, socket);
                    MMLog.d("Server To Client Send msg : " + data);
                }
            } else {
                MMLog.e("client socket already disconnect : " + clientId);
            }
        }

        @Override
        void parserResopnse(String read, int clientId) {
            MMLog.d("Server parserResopnse enter");

            if (mMultiClientSocketMap == null) {
                MMLog.e("MultiClientSocketMap is null");
            } else {
                String[] ints = read.split(CMD_SEPARATOR);
                MultiClientSocket multiClientSocket = mMultiClientSocketMap.get((clientId));

                // A client that is not current gets only `AlreadyConnectedDevice`, and its command
                // is ignored.
                if (getCurrentServerClientId() != clientId) {
                    MMLog.d("request other client");
                    sendCmd(REMOTE_MSG_ALREADY_CONNECTED_DEVICE, clientId);
                    return;
                }

                // Field 2 of the line, the port the client listens on, replaces `clientId` and
                // goes to `SendDeviceInfo` with the client's IP.
                if (read.contains(CMD_GETINFO)) {
                    MMLog.d("CMD GETINFO");
                    clientId = Integer.valueOf(ints[2]);
                    startSendDeviceInfoThread(clientId, multiClientSocket.remoteIp);
                    mConnectionCallback.onRequestDeviceInfo();
                } else if (read.contains(CMD_SEND_DATAINFO)) {
                    MMLog.d("CMD_SEND_DATAINFO");
                    String[] strs = read.split(CMD_SEPARATOR);
                    String port = strs[2];
                    ArrayList<String> list = getFileSize(strs, false);
                    int iPort = Integer.valueOf(port);
                    long longSize = 0;
                    for (String s : list) {
                        longSize = longSize + Long.valueOf(s);
                    }
                    //delete old files
                    ArrayList<File> fileList = WirelessQMoveUtils.getSubfileList(mRecvBackupFileDir, mRecvBackupFileName);
                    if (fileList != null) {
                        for (File f : fileList) {
                            String s = f.getName();
                            if (f.exists()) {
                                if (f.delete()) {
                                    MMLog.d("[BNRViaWifiSenderActivity][deletePreviousBackupFile]Success!!! : " + s);
                                }
                            }
                        }
                    }
                    startRecvBackupDataThread(mRecvBackupFileDir, mRecvBackupFileName, longSize,
                            iPort, 0, "", multiClientSocket.remoteIp, list);
                } else if (read.contains(CMD_SPEED_CHECK)) {
                    MMLog.d("CMD_SPEED_CHECK");
                    String[] strs = read.split(CMD_SEPARATOR);
                    int port = Integer.valueOf(strs[2]);
                    startRecvSpeedCheckThread(mCacheDir, port, multiClientSocket.remoteIp);
                } else if (read.contains(CMD_SET_CLIENTID)) {
                    MMLog.d("CMD_SET_CLIENTID");

                    //tell complete to control
                    mConnectionCallback.onSetClientIdComplete();
                } else if (read.contains(CMD_MULTI_FILE_TRANS)) {
                    MMLog.d("CMD_MULTI_FILE_TRANS");
                    String[] strs = read.split(CMD_SEPARATOR);
                    final int requestClientId = clientId;
                    String port = strs[2];
                    String fileCnt = strs[3];
                    int iPort = Integer.valueOf(port);
                    int iFileCnt = Integer.parseInt(fileCnt);
                    startRecvMultiFileTransThread(mMultiFileTransDir, iFileCnt, iPort, multiClientSocket.remoteIp,
                            new ISocketServerReady() {
                                @Override
                                public void onSocketServerReady() {
                                    sendCmd(CMD_MULTI_FILE_TRANS_READY_OK, requestClientId);
                                }

                                @Override
                                public void onSocketServerReadyFailed() {
                                }
                            });
                } else if (read.contains(CMD_GET_LBFSIZE)) {
                    MMLog.d("[SocketConnectionManager]CMD_GET_LBFSIZE");
                    File file;
                    long fileSize = 0;
                    file = getLastLBF(mRecvBackupFileDir, mRecvBackupFileName);
                    if (file != null && file.exists()) {
                        fileSize = file.length();
                    } else {
                        MMLog.e("No TempBackup file!!");
                    }
                    int idx = getLastIndex(file, mRecvBackupFileName);
                    String cmd = CMD_GET_LBFSIZE_RSP + CMD_SEPARATOR + String.valueOf(fileSize) + CMD_SEPARATOR + idx;//last backup file size
                    MMLog.d("lbfsize cmd : " + cmd);
                    sendCmd(cmd);
                } else if (read.contains(CMD_RESEND_DATAINFO)) {
                    MMLog.d("[SocketConnectionManager]CMD_RESEND_DATAINFO");
                    String[] strs = read.split(CMD_SEPARATOR);
                    String port = strs[2];
                    String Offset = strs[3];
                    String index = strs[4];
                    int iPort = Integer.valueOf(port);
                    long longOffset = Long.valueOf(Offset);
                    ArrayList<String> list = getFileSize(strs, true);
                    long longSize = 0;
                    for (String s : list) {
                        longSize = longSize + Long.valueOf(s);
                    }
                    startRecvBackupDataThread(mRecvBackupFileDir, mRecvBackupFileName, longSize,
                            iPort, longOffset, index, multiClientSocket.remoteIp, list);  //resume from longOffset
                }
            }
        }

        /**
         * Returns null when the main file is missing. Otherwise it returns the last entry of
         * `getSubfileList`, or the main file when that list is null or empty.
         */
        private File getLastLBF(String Dir, String Name) {
            File file = new File(Dir, Name);
            if (!file.exists()) {
                return null;
            }
            ArrayList<File> subfileList = WirelessQMoveUtils.getSubfileList(Dir, Name);
            if (subfileList != null && !subfileList.isEmpty()) {
                file = subfileList.get(subfileList.size() - 1);
                MMLog.d("last file name : " + file.getName());
                return file;
            } else {
                return file;
            }
        }

        /**
         * Parses the part of the last file's name that follows the original name. For example
         * "backup" and "backup3" give 3, while "backup" alone leaves "", which gives -1.
         */
        private int getLastIndex(File lastFile, String OrigFileName) {
            if (lastFile == null) {
                return -1;
            }
            String lastFileName = lastFile.getName();
            MMLog.d("last name : " + lastFileName);
            MMLog.d("orig name : " + OrigFileName);
            String index = lastFileName.substring(OrigFileName.length(), lastFileName.length());
            int result = -1;
            try {
                result = Integer.parseInt(index);
            } catch (NumberFormatException e) {
                MMLog.d("first one");
            }
            MMLog.d("result : " + result + " with index : " + index);
            return result;
        }

        /**
         * Returns null for -1 or for an id with no live entry.
         */
        public String getClientIpAddr(int clientId) {
            //check id
            if (clientId == -1) {
                return null;
            }

            String result = null;
            MultiClientSocket cs = mMultiClientSocketMap.get(clientId);
            if (cs != null) {
                result = cs.remoteIp;
            }
            return result;
        }
    }

    /**
     * In each pass of its loop it posts a task to its own `HandlerThread`, then waits on this
     * object until the task calls notify. The task sends `aliveCheck` while the client is running.
     * The `HandlerThread` quits when the loop ends after an interrupt.
     */
    public class SendAliveTrackRunnable implements Runnable {

        private HandlerThread mHandlerThread;
        private Handler mHandler;
        private int mClientId;

        public SendAliveTrackRunnable(int clientId) {
            mClientId = clientId;
            mHandlerThread = new HandlerThread("SendAliveTrackHandler");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        @Override
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                synchronized (this) {
                    mHandler.postAtTime(new Runnable() {
                        @Override
                        public void run() {
                            if (mClient.isRunning()) {
                                mClient.sendCmd(CMD_ALIVE_CHECK, mClientId);
                            } else {
                                Thread.currentThread().interrupt();
                            }
                            MMLog.e("notify...");
                            SendAliveTrackRunnable.this.notify();
                        }
                    }, 3000);

                    try {
                        MMLog.e("wait...");
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            mHandlerThread.quit();
        }
    }

    /**
     * Per-connection record the server keeps under the client id: the socket, the remote port, the
     * IP and the MAC read from ARP. The MAC is compared to decide whether a new connection
     * replaces the current one.
     */
    public static class MultiClientSocket {
        public Socket socket;
        public int port;
        public String remoteIp;
        public String remoteMacAddress;
        public PackedDeviceInfo remoteDeviceInfo;
        public MultiClientSocket(Socket socket1, int port1, String remoteIp, String remoteMacAddress) {
            socket = socket1;
            port = port1;
            this.remoteIp = remoteIp;
            this.remoteMacAddress = remoteMacAddress;
        }
    }

    /**
     * Common calls of both roles; the manager sends `start`, `stop` and `sendCmd` to whichever
     * role `init` created.
     */
    public interface ISocketCommunication {
        void start();
        void stop();
        void sendCmd(String data);
        void sendCmd(String data, int clientId);
    }
}
