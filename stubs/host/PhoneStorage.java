package host;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Stands in for the phone's shared storage (/storage/emulated/0). A phone keeps one storage root
 * for the life of the app's process, and the app relies on that (StorageManager keeps the root it
 * first sees in a static field). Robolectric gives each test a new root while the JVM keeps the
 * app's classes, so every run that touches storage mounts this one root: mount() points
 * Environment at it, emptied. Its path holds "_", as a storage root may.
 */
public final class PhoneStorage {

    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"),
            "phone_storage-" + ProcessHandle.current().pid());

    private PhoneStorage() {
    }

    public static File mount() {
        // Unlike a phone's storage, which keeps its files across app starts, every mount here
        // first empties the root.
        empty(ROOT);
        ROOT.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(ROOT.toPath());
        return ROOT;
    }

    private static void empty(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                empty(file);
                file.delete();
            }
        }
    }
}
