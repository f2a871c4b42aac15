/*
 * Abstract Handler that routes message codes 300 to 305 to six abstract callbacks, one per code,
 * and ignores all others. The activity is held through a WeakReference, so pending messages do not
 * keep it alive. getRefActivity returns null once it has been collected, so subclasses must check
 * for that. The no-argument Handler constructor binds to the Looper of the thread that builds the
 * instance.
 */
package com.lge.mobilemigration.ui;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class QWModuleUIHandler extends Handler {
    private WeakReference<BaseActivity> mWeakActivityRef;

    public BaseActivity getRefActivity() {
        return mWeakActivityRef.get();
    }

    /**
     * Package-private, so only classes in this package can construct subclasses.
     */
    QWModuleUIHandler(final BaseActivity activity) {
        mWeakActivityRef = new WeakReference<BaseActivity>(activity);
    }

    @Override
    public void handleMessage(final Message msg) {

        switch (msg.what) {
        case 300:
            onQMoveConnectSearchDeviceResult(msg);
            break;
        case 301:
            onQMoveConnectRecvDeviceInfo(msg);
            break;
        case 302:
            onQMoveConnectFatalError(msg);
            break;
        case 303:
            onQMoveConnectNoAPSearched(msg);
            break;
        case 304:
            onQMoveConnectSelectApRetry(msg);
            break;
        case 305:
            onQMoveReceiveMsg(msg);
            break;

        default:
            break;
        }
    }

    abstract public void onQMoveConnectSearchDeviceResult(Message msg);

    abstract public void onQMoveConnectRecvDeviceInfo(Message msg);

    abstract public void onQMoveConnectFatalError(Message msg);

    abstract public void onQMoveConnectNoAPSearched(Message msg);

    abstract public void onQMoveConnectSelectApRetry(Message msg);

    abstract public void onQMoveReceiveMsg(Message msg);

}
