/*
 * Everything runs on the test thread: each step() drains the main looper, then stopped services,
 * then started ones. Services and their start ids live only in this host's map and counter. This
 * is why service() and nextStoppedService() show state only as of the last step.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.lge.mobilemigration.model.pims.db.BookmarksDB;
import com.lge.mobilemigration.model.pims.db.CalendarsDB;
import com.lge.mobilemigration.model.pims.db.ContactsDB;
import com.lge.mobilemigration.model.pims.db.MediaDB;
import com.lge.mobilemigration.model.pims.db.MessagesDB;
import com.lge.mobilemigration.network.WirelessQMoveModuleDirect;
import com.lge.mobilemigration.service.OTGWireMove;
import com.lge.mobilemigration.service.interfaces.DeviceInfo;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.PermissionUtil;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Android's main thread and activity manager while the app runs: it runs what is
 * queued on the main looper (its clock kept in step with the real one) and hands each intent the
 * app gave to startService() to the service it names (MainService, OTGWireMoveService), creating
 * the service on the first one and listing it among the running services, and destroying it once
 * it was stopped, as Android does. runFor keeps doing this for a while, waitFor until a condition
 * holds or its deadline passes. Made for a new app process: the singletons an earlier run in this
 * JVM left in static fields are dropped. phoneReady() sets up the phone as its user has it ready
 * to use.
 */
public class ServiceHost {
    public interface Condition<T> {
        T met() throws Exception;
    }

    private static final Class<?>[] SINGLETONS = {ContactsDB.class, CalendarsDB.class, BookmarksDB.class,
            MessagesDB.class, MediaDB.class, BNRMediator.class, OTGWireMove.class};

    private final Application mApp;
    private final Map<ComponentName, ServiceController<? extends Service>> mServices =
            new LinkedHashMap<ComponentName, ServiceController<? extends Service>>();
    private final List<Intent> mStopped = new ArrayList<Intent>();
    private int mStartId;
    private long mLastStep;

    public ServiceHost(Application app) {
        mApp = app;
        UIBridgeInterface.getInstance(app).clear();
        for (Class<?> single : SINGLETONS) {
            ReflectionHelpers.setStaticField(single, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(DeviceInfo.Holder.class, "sDeviceInfo", null);
        ReflectionHelpers.setStaticField(WirelessQMoveModuleDirect.Holder.class, "sWirelessQMoveModule", null);
    }

    /**
     * The phone ready to use: its shared storage (host.PhoneStorage) mounted with room to spare, the
     * battery charged, the app's permissions and all-files access granted and its agreements given.
     * Returns the storage root.
     */
    public File phoneReady() {
        File root = PhoneStorage.mount();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage has fixed figures of 1000000 blocks, with 900000 free and available,
        // whatever the real disk holds.
        ShadowStatFs.registerStats(root, 1000000, 900000, 900000);
        battery(80);
        shadowOf(mApp).grantPermissions(PermissionUtil.REQUIRED_PERMISSIONS);
        ShadowEnvironment.addExternalDir("emulated-0");
        shadowOf(mApp.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                mApp.getApplicationInfo().uid, mApp.getPackageName(), AppOpsManager.MODE_ALLOWED);
        mApp.getSharedPreferences("ui", Context.MODE_PRIVATE).edit()
                .putBoolean("intro_eula_page", true).putBoolean("kcc_policy_agreed", true).commit();
        return root;
    }

    /** The sticky battery broadcast, at the given level in percent. */
    public void battery(int level) {
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    public void step() throws Exception {
        long now = System.currentTimeMillis();
        // The first step advances the looper clock by nothing. Later steps advance it by the wall
        // time since the previous step, so delayed posts fire about when they would on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(mLastStep == 0 ? 0 : now - mLastStep));
        mLastStep = now;
        takeStopped();
        for (ComponentName name : new ArrayList<ComponentName>(mServices.keySet())) {
            // A service that called stopSelf() is destroyed only at the next step, not at once.
            if (shadowOf(mServices.get(name).get()).isStoppedBySelf()) {
                destroy(name);
            }
        }
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = mServices.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                mServices.put(intent.getComponent(), service);
                listRunning();
            }
            // One start id counter serves every service, unlike Android, which numbers each
            // service's starts separately from 1. Flags are always 0, so no redelivery or retry is
            // signalled.
            service.withIntent(intent).startCommand(0, ++mStartId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The running service of this class, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = mServices.get(new ComponentName(mApp, type));
        return service == null ? null : type.cast(service.get());
    }

    /** The next intent the app gave to stopService() (the host takes them from Robolectric), or null. */
    public Intent nextStoppedService() {
        takeStopped();
        return mStopped.isEmpty() ? null : mStopped.remove(0);
    }

    /** Destroys the services still running, as Android does when the app's process ends. */
    public void destroyServices() {
        for (ComponentName name : new ArrayList<ComponentName>(mServices.keySet())) {
            destroy(name);
        }
    }

    private void takeStopped() {
        Intent stopped;
        while ((stopped = shadowOf(mApp).getNextStoppedService()) != null) {
            mStopped.add(stopped);
            destroy(stopped.getComponent());
        }
    }

    private void destroy(ComponentName name) {
        ServiceController<? extends Service> service = mServices.remove(name);
        if (service != null) {
            service.destroy();
            listRunning();
        }
    }

    private void listRunning() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
        for (ComponentName name : mServices.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            running.add(info);
        }
        shadowOf(mApp.getSystemService(ActivityManager.class)).setServices(running);
    }

    public void runFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(20);
        }
    }

    /** Steps until the condition gives a result other than null or false, and returns it. */
    public <T> T waitFor(String what, long timeoutMs, Condition<T> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            T result = condition.met();
            // A result of Boolean.FALSE counts as not met, just as null does. Any other value,
            // including 0 or an empty string, ends the wait.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
