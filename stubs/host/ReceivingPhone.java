/*
 * The test reads the volatile fields and lists from its own thread while socket callbacks fill
 * them. start() builds a new manager each time, so call it again after stop() to take another
 * connection. acceptRestore() needs start() to have run first, because it sends through that
 * manager.
 */
package host;

import android.content.Context;

import com.lge.mobilemigration.network.PackedDeviceInfo;
import com.lge.mobilemigration.network.QMOVE_MODE;
import com.lge.mobilemigration.network.WirelessQMoveModuleDirect;
import com.lge.mobilemigration.network.socket.ISocketConnectionCallback;
import com.lge.mobilemigration.network.socket.SocketConnectionManager;
import com.lge.mobilemigration.service.interfaces.DeviceInfo;
import com.lge.mobilemigration.utils.JsonUtil;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the new phone at the other end of Wi-Fi Direct (the group owner). It runs this
 * app's own SocketConnectionManager in SERVER mode (control port 34600 on every local address; the
 * sender reaches it at 127.0.0.1, the group owner address the host broadcasts) and does what
 * WirelessQMoveModuleDirect's server side does for it: it gives the sender its client id and asks
 * for the sender's device info. It answers the sender's messages as the new phone does:
 * QMOVE_READY gets QMOVE_ACCEPT_TO_CONNECT, QMOVE_USER_CANCEL gets QMOVE_RECEIVE_OK; once its user
 * agrees to receive (acceptRestore) it sends QMOVE_ACCEPT_TO_RESTORE with its free space, then
 * again ahead of each later QMOVE_ACCEPT_TO_CONNECT. The .lbf and its parts are stored in dir/Recv,
 * multi files under dir/Multi.
 */
public class ReceivingPhone implements ISocketConnectionCallback {
    public static final String LBF = WirelessQMoveModuleDirect.DEFAULT_BACKUP_FILE_NAME;

    public final File recvDir;
    public final File multiDir;
    public volatile String senderInfo;
    public volatile long received = -1;
    public volatile boolean multiReceived;
    public volatile boolean linked;
    public final List<String> messages = new CopyOnWriteArrayList<String>();
    public final List<Integer> errors = new CopyOnWriteArrayList<Integer>();

    private final Context mContext;
    private final File mCacheDir;
    private final DeviceInfo mInfo = new DeviceInfo();
    private SocketConnectionManager mManager;
    private volatile long mCutAt = -1;
    private volatile boolean mAccepted;

    /** freeSpace in bytes; multiTransfer says whether this phone takes files one by one. */
    public ReceivingPhone(Context context, File dir, long freeSpace, boolean multiTransfer) {
        mContext = context;
        recvDir = new File(dir, "Recv");
        multiDir = new File(dir, "Multi");
        mCacheDir = new File(dir, "cache");
        mCacheDir.mkdirs();
        mInfo.mModelName = "New phone";
        mInfo.mInternalFreeSpace = String.valueOf(freeSpace);
        mInfo.mStorageFreeSpace = String.valueOf(freeSpace);
        // The SD card free space is always "-1", so this phone never reports removable storage.
        mInfo.mSDCardFreeSpace = "-1";
        mInfo.mIsMultiTransfer = String.valueOf(multiTransfer);
    }

    /** The new phone turns on its Wi-Fi Direct group and listens. */
    public void start() {
        mCutAt = -1;
        mManager = new SocketConnectionManager(mContext);
        mManager.setRecvFilePath(recvDir.getPath(), LBF);
        mManager.setRecvMultiFilePath(multiDir.getPath());
        mManager.setCacheDir(mCacheDir.getPath());
        mManager.init(QMOVE_MODE.SERVER, new PackedDeviceInfo(json("QMOVE_HANDSHAKE")), this);
        mManager.start();
    }

    /** The new phone leaves: every socket it holds is closed. */
    public void stop() {
        if (mManager != null) {
            mManager.release();
        }
    }

    /** The new phone drops off Wi-Fi once this many bytes of the backup have come in. */
    public void cutAt(long bytes) {
        mCutAt = bytes;
    }

    /** The new phone's user agrees to receive: the sender is told now, and on each new connection. */
    public void acceptRestore() {
        mAccepted = true;
        mManager.send(json("QMOVE_ACCEPT_TO_RESTORE"));
    }

    private String json(String messageType) {
        mInfo.setMessageType(messageType);
        return JsonUtil.objectToJson(mInfo);
    }

    @Override
    public void onStartCommunicaiton(int clientId) {
        linked = true;
        mManager.send(SocketConnectionManager.CMD_SET_CLIENTID, clientId);
    }

    @Override
    public void onReceiveMsg(String message, int sessionId) {
        String[] parts = message.split(SocketConnectionManager.CMD_SEPARATOR);
        // A message with no separator, or whose JSON does not give a DeviceInfo, is dropped
        // without being recorded in messages.
        DeviceInfo info = parts.length < 2 ? null : (DeviceInfo) JsonUtil.jsonToObject(mContext, parts[1]);
        if (info == null) {
            return;
        }
        String type = info.getMessageType();
        messages.add(type);
        if ("QMOVE_READY".equals(type)) {
            // On one host both sides listen for device info on the same port, so the sender's
            // info is asked for only now, when its own listener has closed.
            mManager.send(SocketConnectionManager.CMD_GETINFO);
            if (mAccepted) {
                mManager.send(json("QMOVE_ACCEPT_TO_RESTORE"));
            }
            mManager.send(json("QMOVE_ACCEPT_TO_CONNECT"));
        } else if ("QMOVE_USER_CANCEL".equals(type)) {
            mManager.send(json("QMOVE_RECEIVE_OK"));
        }
    }

    @Override
    public void onReceiveDeviceInfo(String infoStr) {
        senderInfo = infoStr;
    }

    @Override
    public void onReceiveProgress(long totalSize, long receivedSize, int percent) {
        // The cut fires only once and closes the sockets at the first progress report at or past
        // the mark, so the exact byte count depends on how often progress is reported.
        if (mCutAt >= 0 && receivedSize >= mCutAt) {
            mCutAt = -1;
            stop();
        }
    }

    @Override
    public void onReceiveComplete(long receivedSize) {
        received = receivedSize;
    }

    @Override
    public void onMultiRecvComplete() {
        multiReceived = true;
    }

    @Override
    public void onErrorListener(int code, String msg) {
        errors.add(code);
    }

    @Override
    public void onStopCommunication(int clientId) {
        linked = false;
    }

    @Override public void onStartServer() {}
    @Override public void onUpdateCurrentClientId(int clientId) {}
    @Override public void onSetClientIdComplete() {}
    @Override public void onStartClient() {}
    @Override public void onStopServer() {}
    @Override public void onStopClient() {}
    @Override public void onSendProgress(long max, long progress, int percent) {}
    @Override public void onSendComplete(long sentSize) {}
    @Override public void onReceiveStart() {}
    @Override public void onSendDeviceInfo() {}
    @Override public void onRequestDeviceInfo() {}
    @Override public void onSendSpeedCheck(float speed) {}
    @Override public void onRecvSpeedCheck(float speed) {}
    @Override public void onSendRealTimeSpeedCheck(float speed) {}
    @Override public void onRecvRealTimeSpeedCheck(float speed) {}
    @Override public void onSendStart() {}
    @Override public void onMultiSendStart(long totalFileCount) {}
    @Override public void onMultiSendProgress(long totalFileCount, long doneFileCount, int currentPercent,
                                              String currentFileName) {}
    @Override public void onMultiSendComplete() {}
    @Override public void onMultiRecvStart(long totalFileCount) {}
    @Override public void onMultiRecvProgress(long totalFileCount, long doneFileCount, int currentPercent,
                                              String currentFileName) {}
}
