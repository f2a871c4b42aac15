package host;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the new phone on the other end of the USB (OTG) cable. That phone works on this
 * phone's shared storage over the cable: it announces itself with a directory
 * RUN_<model>_<size>_<uid>[_<internal>_<sd>] on the storage root, looks for the app's LGBackupReady_
 * file there, looks for the app's backupdone_<uid>_... command file (at the root or in its LGBackup
 * folder), takes (copies) the LGBackup_OTG_<uid>.lbf files lying next to that command into its own
 * storage, and answers with the DWN_DONE marker beside it. Each step looks once and returns; the
 * run polls them.
 */
public class CablePeer {

    private final File mRoot = Environment.getExternalStorageDirectory();
    private final File mOwnStorage;
    private final int mUid;
    private File mCommandDir;

    public CablePeer(File ownStorage, int uid) {
        mOwnStorage = ownStorage;
        mUid = uid;
    }

    /** Makes the RUN_ directory the app polls for; sizes in MB, the storage sizes (internal, SD) optional. */
    public File plugIn(String model, int size, int... storageSizes) {
        StringBuilder name = new StringBuilder("RUN_" + model + "_" + size + "_" + mUid);
        for (int storageSize : storageSizes) {
            name.append('_').append(storageSize);
        }
        File run = new File(mRoot, name.toString());
        run.mkdirs();
        return run;
    }

    /** The app's ready file on the storage root, or null while there is none. */
    public File ready() {
        return find(mRoot, "LGBackupReady_");
    }

    /**
     * Copies each .lbf of this uid lying beside the backupdone_ command into the peer's own storage
     * and returns the copies; null while there is no command.
     */
    public List<File> takeBackup() throws IOException {
        File done = find(mRoot, "backupdone_" + mUid + "_");
        if (done == null) {
            done = find(new File(mRoot, "LGBackup"), "backupdone_" + mUid + "_");
        }
        if (done == null) {
            return null;
        }
        mCommandDir = done.getParentFile();
        mOwnStorage.mkdirs();
        List<File> taken = new ArrayList<File>();
        for (File lbf : mCommandDir.listFiles()) {
            if (lbf.getName().startsWith("LGBackup_OTG_" + mUid + ".lbf")) {
                File copy = new File(mOwnStorage, lbf.getName());
                try (InputStream in = new FileInputStream(lbf); OutputStream out = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                taken.add(copy);
            }
        }
        return taken;
    }

    /** Writes the DWN_DONE marker beside the backupdone_ command taken last. */
    public void downloadDone() throws IOException {
        new File(mCommandDir, "DWN_DONE").createNewFile();
    }

    private static File find(File dir, String prefix) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().startsWith(prefix)) {
                    return file;
                }
            }
        }
        return null;
    }
}
