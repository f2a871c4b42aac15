/*
 * Drives the sending side end to end over a simulated Wi-Fi Direct link. Setup starts the
 * ReceivingPhone, shadows Wi-Fi Direct with WifiDirectHost broadcasts, and walks UIBridgeInterface
 * through connect, peer selection and connection until the device-info message arrives. Every
 * message sent to the UI and progress handlers is recorded in ui. The tests wait on those codes,
 * and on the phone's own fields (received, multiReceived, errors), through host.waitFor. They
 * cover resending a backup that is partly present on the receiver, multi-file transfer, and
 * failures that must end a send with an error code.
 */
package com.lge.mobilemigration.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lge.mobilemigration.network.socket.SocketConnectionManager;
import com.lge.mobilemigration.service.interfaces.ServiceStatus;
import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.StorageManager;
import com.lge.mobilemigration.utils.StorageType;

import host.ReceivingPhone;
import host.ServiceHost;
import host.WifiDirectHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sending phone, connected over Wi-Fi Direct to the receiving phone stand-in through
 * MainService and the app's own socket layer: resume offsets, the multi-file handshake and the
 * error paths they rest on. The ports are fixed by the code, so these tests never run in parallel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectHost.class)
public class WifiDirectTransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ServiceHost host;
    private ReceivingPhone phone;
    private UIBridgeInterface bridge;
    /**
     * Every handled message code is appended here; a copy-on-write list lets waitFor's conditions
     * read it while the handler adds to it.
     */
    private final List<Integer> ui = new CopyOnWriteArrayList<Integer>();
    /**
     * Filled from the bundle of message 300; it stays null until the peer list arrives, which is
     * what setup waits on.
     */
    private ArrayList<WifiP2pDevice> peers;

    @Before
    public void connect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost(app);
        phone = new ReceivingPhone(app, tmp.newFolder("new"), 1L << 34, false);
        phone.start();
        bridge = UIBridgeInterface.getInstance(app);
        // One handler on the main looper serves as both the UI handler and the progress handler,
        // so codes from either path land in ui.
        Handler screen = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 300) {
                    peers = msg.getData().getParcelableArrayList("device_search_result");
                }
                ui.add(msg.what);
            }
        };
        bridge.setQWModuleUIHandler(screen);
        bridge.setTransProgressHandler(screen);
        bridge.setServiceStatus(new ServiceStatus());
        WifiDirectHost.peerInRange(WifiDirectHost.phone("New phone"));

        bridge.connect();
        host.step();
        WifiDirectHost.broadcastStateEnabled(app);
        WifiDirectHost.broadcastPeersChanged(app);
        host.waitFor("the peer list", 5000, () -> peers != null);
        bridge.selectPeer(peers.get(0));
        host.step();
        WifiDirectHost.broadcastConnected(app);
        host.waitFor("the new phone's device info", 10000, () -> ui.contains(301));
        // Marks the service preference as connected before the tests begin; clearing ui afterwards
        // leaves only messages caused by the test itself.
        app.getSharedPreferences("service", 0).edit().putBoolean("isConnected", true).commit();
        ui.clear();
    }

    @After
    public void disconnect() throws Exception {
        bridge.disconnect();
        host.step();
        phone.stop();
    }

    @Test
    public void resumeSendsOnlyWhatTheNewPhoneLacks() throws Exception {
        File dir = tmp.newFolder("old");
        app.getSharedPreferences("service", 0).edit().putString("backupPathWifi", dir.getPath() + "/").commit();
        // The part sizes add up to 20000 + 30000 + 3000 = 53000, the total that resend waits for
        // the phone to report.
        byte[][] parts = {random(20000), random(30000), random(3000)};
        write(new File(dir, "LGBackup_WiFi.lbf"), parts[0]);
        write(new File(dir, "LGBackup_WiFi.lbf0"), parts[1]);
        write(new File(dir, "LGBackup_WiFi.lbf1"), parts[2]);
        File[] got = {new File(phone.recvDir, ReceivingPhone.LBF), new File(phone.recvDir, ReceivingPhone.LBF + "0"),
                new File(phone.recvDir, ReceivingPhone.LBF + "1")};

        // cut 100 bytes before the end of the first part, so the next read reaches into the next part
        write(got[0], parts[0]);
        // 29900 is 30000 − 100, so in this round the .lbf copy is complete, the .lbf0 copy lacks
        // its last 100 bytes and no .lbf1 copy exists yet.
        write(got[1], Arrays.copyOf(parts[1], 29900));
        resend();
        for (int i = 0; i < 3; i++) {
            assertArrayEquals("part " + i, parts[i], Files.readAllBytes(got[i].toPath()));
        }

        // cut inside the main file: nothing after it had come in
        write(got[0], Arrays.copyOf(parts[0], 5000));
        // With both later parts deleted and the main copy cut to 5000 of 20000 bytes, the resend
        // must supply 15000 + 30000 + 3000 bytes.
        got[1].delete();
        got[2].delete();
        resend();
        for (int i = 0; i < 3; i++) {
            assertArrayEquals("part " + i, parts[i], Files.readAllBytes(got[i].toPath()));
        }
        // No receiver-side error may have been recorded in either round.
        assertEquals(new ArrayList<Integer>(), phone.errors);
    }

    private void resend() throws Exception {
        ui.clear();
        // Reset so that the wait cannot be satisfied by the count left over from a previous send.
        phone.received = -1;
        bridge.retry(158);
        // Both the end-of-send message 202 and the full 53000-byte count are required, and
        // afterwards the bridge must hold no fatal error.
        host.waitFor("the resent backup", 10000, () -> ui.contains(202) && phone.received == 53000);
        assertEquals(ErrorCode.NO_ERROR.value(), bridge.getFatalErrorCode());
    }

    @Test
    public void multiFilesAreSentOneByOneAndExistingOnesKept() throws Exception {
        File root = new File(internalStorage(), "DCIM");
        byte[] photo = random(10000);
        byte[] video = random(20000);
        byte[] theirs = random(50);
        // Covers an ordinary file, a zero-length file that must still be created, a file in a
        // subfolder, and kept.jpg, which the receiver already holds.
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(
                write(new File(root, "a.jpg"), photo), write(new File(root, "empty.txt"), new byte[0]),
                write(new File(root, "clips/b.mp4"), video), write(new File(root, "kept.jpg"), random(70))));
        File received = new File(phone.multiDir, "internal@/DCIM");
        // The receiver's kept.jpg is 50 bytes against 70 on the sender, so the assertion below
        // tells the two apart and shows the existing copy was not overwritten.
        write(new File(received, "kept.jpg"), theirs);

        bridge.multiFileTransfer(list);
        host.waitFor("all files on the new phone", 10000, () -> phone.multiReceived);
        assertArrayEquals(photo, Files.readAllBytes(new File(received, "a.jpg").toPath()));
        assertEquals(0, new File(received, "empty.txt").length());
        assertTrue(new File(received, "empty.txt").isFile());
        assertArrayEquals(video, Files.readAllBytes(new File(received, "clips/b.mp4").toPath()));
        assertArrayEquals(theirs, Files.readAllBytes(new File(received, "kept.jpg").toPath()));
    }

    @Test
    public void missingFilesAndReconnectsAreReportedNotHung() throws Exception {
        // a backup file that is gone is reported (104 -> network exception), not left waiting
        File dir = tmp.newFolder("gone");
        app.getSharedPreferences("service", 0).edit().putString("backupPathWifi", dir.getPath() + "/").commit();
        // The backup folder is freshly created and empty, so the send must end with message 202
        // and the network-exception fatal code.
        bridge.retry(158);
        host.waitFor("the failed send", 10000, () -> ui.contains(202));
        assertEquals(ErrorCode.WIFI_NETWORK_EXCEPTION.value(), bridge.getFatalErrorCode());

        // a multi file that is gone ends the new phone's session and frees its port
        File photo = new File(internalStorage(), "DCIM/c.jpg");
        // The second path is never written, so only c.jpg can arrive; the wait needs its 100 bytes
        // on the receiver and the multi-file port bindable again.
        bridge.multiFileTransfer(new ArrayList<String>(Arrays.asList(write(photo, random(100)),
                new File(photo.getParent(), "gone.jpg").getPath())));
        host.waitFor("the multi-file port freed", 5000,
                () -> new File(phone.multiDir, "internal@/DCIM/c.jpg").length() == 100
                        && canBind(SocketConnectionManager.PORT_MULTI_FILE_TRANS));

        // the same phone connecting again before its old link is noticed is served
        try (Socket again = new Socket()) {
            // Connects straight to port 34600 on the loopback and expects the first bytes to be
            // the setClientId line, which shows that the new connection is accepted and answered.
            again.connect(new InetSocketAddress("127.0.0.1", 34600), 2000);
            again.setSoTimeout(5000);
            InputStream in = again.getInputStream();
            byte[] line = new byte["1::setClientId".length()];
            int n = 0;
            // A read may return fewer bytes than asked for, so it loops until the whole expected
            // line has arrived or the 5000 ms timeout throws.
            while (n < line.length) {
                n += in.read(line, n, line.length - n);
            }
            assertEquals("1::setClientId", new String(line));
        }
    }

    @Test
    public void aFileTheNewPhoneCannotStoreIsReportedNotCompleted() throws Exception {
        // the new phone has a file where the folder should be, so it ends the session
        write(new File(phone.multiDir, "internal@/DCIM"), random(10));
        bridge.multiFileTransfer(new ArrayList<String>(Arrays.asList(
                write(new File(internalStorage(), "DCIM/e.txt"), new byte[0]))));
        host.waitFor("the failed send", 10000, () -> ui.contains(202));
        assertEquals(ErrorCode.WIFI_NETWORK_EXCEPTION.value(), bridge.getFatalErrorCode());

        // a file where the backup's folder should be: the new phone reports it can't receive
        File dir = tmp.newFolder("full");
        app.getSharedPreferences("service", 0).edit().putString("backupPathWifi", dir.getPath() + "/").commit();
        write(new File(dir, "LGBackup_WiFi.lbf"), random(3000));
        // Writes a 10-byte file at the receive directory's path, so the resent backup has no
        // folder to land in and the phone is expected to record RECV_DATA_FAILED.
        write(phone.recvDir, random(10));
        bridge.retry(158);
        host.waitFor("the new phone's error", 10000,
                () -> phone.errors.contains(WirelessQMoveErrorCode.RECV_DATA_FAILED));
    }

    /**
     * Succeeds only if nothing is listening on the port; SO_REUSEADDR keeps a recently closed
     * connection from counting as in use.
     */
    private static boolean canBind(int port) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Setup never loads the volume list, so it is fetched on first use before the internal
     * volume's root path is returned.
     */
    private String internalStorage() throws MMException {
        if (bridge.getStorageVolumeList() == null) {
            bridge.setStorageVolumeList(StorageManager.getStorageVolumeList(app));
        }
        return bridge.getStorageVolumeList().getVolumeByType(StorageType.INTERNAL_STORAGE).getPath();
    }

    /**
     * Seeding with the size makes each payload repeatable for a given length.
     */
    private static byte[] random(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /**
     * Creates missing parent folders such as clips/ and returns the path, so calls can sit
     * directly inside the lists of paths handed to the bridge.
     */
    private static String write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file.getPath();
    }
}
