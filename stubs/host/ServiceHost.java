package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lge.mobilemigration.network.WirelessQMoveModuleDirect;
import com.lge.mobilemigration.service.MainService;
import com.lge.mobilemigration.service.interfaces.DeviceInfo;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.utils.BNRMediator;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Stands in for Android's main thread and activity manager while the app runs: it runs what is
 * queued on the main looper (its clock kept in step with the real one) and hands each intent the
 * app gave to startService() to MainService, creating the service on the first one and destroying
 * it once it was stopped, as Android does. runFor keeps doing this for a while, waitFor until a
 * condition holds or its deadline passes. Made for a new app process: the singletons an earlier run in this JVM left in
 * static fields are dropped.
 */
public class ServiceHost {
    public interface Condition {
        boolean met();
    }

    private final Application mApp;
    private ServiceController<MainService> mService;
    private int mStartId;
    private long mLastStep;

    public ServiceHost(Application app) {
        mApp = app;
        UIBridgeInterface.getInstance(app).clear();
        ReflectionHelpers.setStaticField(WirelessQMoveModuleDirect.Holder.class, "sWirelessQMoveModule", null);
        ReflectionHelpers.setStaticField(DeviceInfo.Holder.class, "sDeviceInfo", null);
        ReflectionHelpers.setStaticField(BNRMediator.class, "sInstance", null);
    }

    public void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(mLastStep == 0 ? 0 : now - mLastStep));
        mLastStep = now;
        if (mService != null && (shadowOf(mService.get()).isStoppedBySelf()
                || shadowOf(mApp).getNextStoppedService() != null)) {
            mService.destroy();
            mService = null;
        }
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (!MainService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (mService == null) {
                mService = Robolectric.buildService(MainService.class, intent).create();
            }
            mService.withIntent(intent).startCommand(0, ++mStartId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(20);
        }
    }

    public void waitFor(String what, long timeoutMs, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.met()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
