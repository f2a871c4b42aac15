/*
 * Runs the sending side of a Wi-Fi transfer setup. On start it requires the GPS location provider,
 * then calls mInterface.connect() and starts a 60-second connection-fail timer. Search results,
 * errors and peer messages arrive through QWModuleUIHandlerConnection, which lists the found
 * peers, connects to the one tapped and answers the peer's messages. When the peer accepts, the
 * screen either opens CategoryListActivity or, if an earlier Wi-Fi backup file exists, asks the
 * user whether to resend it through ProgressViewActivity. The "isConnected" flag in the "service"
 * preferences is written when device info arrives and is read by handleNetworkError to choose
 * between the connect-fail dialog and the mid-transfer error dialogs.
 */
package com.lge.mobilemigration.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lge.mobilemigration.R;
import com.lge.mobilemigration.network.WirelessQMoveUtils;
import com.lge.mobilemigration.service.interfaces.BackupFileManager;
import com.lge.mobilemigration.service.interfaces.DeviceInfo;
import com.lge.mobilemigration.ui.dialog.DIALOG_TYPE;
import com.lge.mobilemigration.ui.dialog.DialogBuilder;
import com.lge.mobilemigration.utils.BNRMediator;
import com.lge.mobilemigration.utils.ErrorCode;
import com.lge.mobilemigration.utils.JsonUtil;
import com.lge.mobilemigration.utils.MMException;
import com.lge.mobilemigration.utils.MMLog;
import com.lge.mobilemigration.utils.StorageManager;
import com.lge.mobilemigration.utils.StorageVolumeListVO;
import com.lge.mobilemigration.utils.StorageVolumeVO;

import java.io.File;
import java.util.ArrayList;

public class WiFiSenderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate and registered with mInterface in onResume, so that search and
     * connection callbacks reach this activity.
     */
    private QWModuleUIHandler mQWModuleUIHandler;

    /**
     * Chooses how peers are listed and connected: Wi-Fi P2P devices when true, access-point SSIDs
     * when false.
     */
    private boolean mIsWifiDirect = true;
    private RelativeLayout mLayoutApList;
    private ScrollView mLayoutProgress;
    private Button mBtnResearch;

    private android.app.AlertDialog mConnectAvailableTapAllowConnectionDialog;
    private android.app.AlertDialog mConnectFailDialog;
    private AlertDialog mAlreadyBackupFileExistDialog;
    private AlertDialog mNotAcceptFromServerDialog;
    private AlertDialog mLocationSettingDialog;
    /**
     * Counts back-to-back searches that found nothing. onQMoveConnectNoAPSearched retries while it
     * is below 3, and any search result resets it to 0.
     */
    private int mSearchCount;

    private enum LayoutType {
        PROGRESS,
        AP_LIST
    };

    /**
     * Records which of the two layouts is shown. updateResource uses it to rebuild the screen
     * after a configuration change, and onQMoveReceiveMsg acts on an accept message only while it
     * is PROGRESS.
     */
    private LayoutType mCurrentLayout = LayoutType.PROGRESS;

    /**
     * Set by initWifiConnection and cleared when Wi-Fi is released. While false,
     * handleNetworkError returns without showing anything.
     */
    private boolean mIsWifiInit = false;
    private String mCurrentSsid = null;
    private ListView mAPListView;
    private ArrayList<String> mSearchedSSIDlist = new ArrayList<String>();
    private WifiP2pDevice mCurrentDevice = null;
    private ArrayList<WifiP2pDevice> mSearchedDevicelist = new ArrayList<WifiP2pDevice>();
    /**
     * A Java Thread can be started only once, so each place that starts this one catches the
     * failure and replaces it with a new ConnectFailTimer thread. onQMoveConnectRecvDeviceInfo
     * interrupts it so that no timeout is posted.
     */
    private Thread mConnectFailTimerThread = new Thread(new ConnectFailTimer());
    private Thread mConnectAvailableTimerThread = new Thread(new ConnectAvailableTimer());
    private TextView mTitleText;
    private ArrayAdapter<String> mArrayAdapter;
    /**
     * Size sent to ProgressViewActivity as BACKUP_SIZE_PASSED. It is the backup file size plus the
     * lengths of its subfiles, computed in the dialog listeners.
     */
    private long mEstimatedSizeInt = 0;
    /**
     * Free-space strings copied from the peer's QMOVE_ACCEPT_TO_CONNECT message. They stay null
     * until that message arrives.
     */
    private String mReceiverInternalFreeSpace = null;
    private String mReceiverSDCardFreeSpace = null;

    /**
     * Set once the peer sends QMOVE_ACCEPT_TO_RESTORE. The backup-file dialogs read it to decide
     * whether a previous file can be sent, and it is passed to CategoryListActivity.
     */
    private boolean mAcceptToReceiving = false;

    /**
     * Remembers whether the title shows "connecting" or "searching", so onConfigurationChanged can
     * restore the right text after re-inflating the layout.
     */
    private boolean isConnecting = false;
    
    private boolean mIsRunByNfc = false;
    /**
     * MAC address that nfcProcessing matches against the deviceAddress of each found peer. It
     * becomes null when the intent carries no such extra.
     */
    private String mMacAddressViaNFC = "";

    /**
     * The no-argument Handler is bound to the looper of the thread that builds the activity, so
     * the timer threads post here instead of touching dialogs themselves. What 0 is a connect
     * timeout and shows the fail dialog. What 1 offers the tap-to-allow prompt.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // A general exception dialog takes priority, so no fail dialog is stacked on
                    // top of it. The tap-to-allow prompt is dismissed first so the two never show
                    // together.
                    if (!isGeneralExceptionDialogShowing()) {
                        if (DialogBuilder.isShowing(mConnectAvailableTapAllowConnectionDialog)) {
                            mConnectAvailableTapAllowConnectionDialog.dismiss();
                        }
                        DialogBuilder.showDialog(mConnectFailDialog);
                    }
                    break;
                case 1:
                    // The tap-to-allow prompt is skipped when the fail dialog is already up,
                    // because the fail state wins.
                    if (!isGeneralExceptionDialogShowing() && !DialogBuilder.isShowing(mConnectFailDialog)) {
                        DialogBuilder.showDialog(mConnectAvailableTapAllowConnectionDialog);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MMLog.e("onCreate()");
        // The NFC extras must be read before initResource, because initResource hides the hint
        // text based on mIsRunByNfc.
        if(getIntent() != null) {
            mIsRunByNfc = getIntent().getBooleanExtra("is_run_by_NFC", false);
            mMacAddressViaNFC = getIntent().getStringExtra("mac_address_via_nfc");
            MMLog.i("[NFC] mIsRunByNfc : "+ mIsRunByNfc+", mMacAddressViaNFc : "+mMacAddressViaNFC);
        }

        setNeedChackPermission(true);
        setContentView(R.layout.wifi_sender_activity);
        initResource();
        setActionBar();
        // Dialogs are built before the location check because the location-setting dialog may be
        // shown right away.
        createDialog();

        mQWModuleUIHandler = new QWModuleUIHandlerConnection(this);

        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Peer discovery is not started while GPS is off. The location dialog's settings listener
        // returns through onActivityResult with request code 3003, and that path starts the
        // connection and the timer instead.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            MMLog.d("location off");
            DialogBuilder.showDialog(mLocationSettingDialog);
        } else {
            initWifiConnection();
            try {
                // If start() fails, the thread field is replaced with a new ConnectFailTimer
                // thread, so a timer is still running.
                mConnectFailTimerThread.start();
            } catch (Exception e) {
                mConnectFailTimerThread = null;
                mConnectFailTimerThread = new Thread(new ConnectFailTimer());
                mConnectFailTimerThread.start();
            }
        }
    }

    /**
     * Sets the action-bar title and makes the back arrow call onClick, which cancels the
     * connection. It is called again after each layout switch.
     */
    private void setActionBar() {
        View view = findViewById(R.id.ActionBar);
        if (view != null) {
            TextView title = (TextView)view.findViewById(R.id.actionbar_title);
            title.setText(R.string.manually_copy_btn02);
            ImageView arrow = (ImageView) view.findViewById(R.id.actionbar_arrow);
            arrow.setClickable(true);
            arrow.setOnClickListener(this);
        }
    }

    /**
     * Looks up the view fields again and reapplies the recorded layout. It must run after every
     * setContentView, because old view references point into the discarded layout.
     */
    private void initResource() {
        mLayoutProgress = (ScrollView) findViewById(R.id.wifi_connection_progress);
        mLayoutApList = (RelativeLayout) findViewById(R.id.wifi_connection_ready_aplist);
        mBtnResearch = (Button) findViewById(R.id.hotspot_list_btn_retry);
        mBtnResearch.setOnClickListener(this);
        
        // Hide the connection hint text when launched via NFC
        if(mIsRunByNfc){
            findViewById(R.id.wifi_text_to_be_connected).setVisibility(View.INVISIBLE);
        }

        mTitleText = (TextView) findViewById(R.id.wifi_connection_ready_text);

        changeLayout(mCurrentLayout);
    }

    /**
     * Rebuilds the peer list from the cached search results after a configuration change. If both
     * lists are non-empty, the device list is applied last and is the one shown.
     */
    private void updateResource() {
        switch (mCurrentLayout) {
            case AP_LIST:
                if (mSearchedSSIDlist != null && mSearchedSSIDlist.isEmpty() != true) {
                    showAPListLayout(mSearchedSSIDlist);
                }
                if (mSearchedDevicelist != null && mSearchedDevicelist.isEmpty() != true) {
                    showDevListLayout(mSearchedDevicelist);
                }
                break;
            case PROGRESS:
                showProgressLayout();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        MMLog.e("onPause()");
        super.onPause();
    }

    @Override
    protected void onResume() {
        MMLog.e("onResume()");
        super.onResume();
        // The handler is set only when mInterface holds a different one, so this activity gets the
        // callbacks again after another screen has taken them.
        if (mInterface.getQWModuleUIHandler() != mQWModuleUIHandler) {
            mInterface.setQWModuleUIHandler(mQWModuleUIHandler);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        MMLog.d("onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);

        // Re-inflating discards every view. Dialogs whose fields are still set are kept, because
        // each create method builds only when its field is null.
        setContentView(R.layout.wifi_sender_activity);
        createDialog();
        initResource();
        updateResource();

        if (isConnecting) {
            setConnectingLayout();
        } else {
            setSearchingLayout();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.actionbar_arrow:
                MMLog.e("actionbar_button/hotspot_list_btn_cancel");
                // Both the back arrow and the back key go through userCancelled with the same
                // arguments.
                WifiConnectionHelper.userCancelled(WiFiSenderActivity.this, false, true);
                break;
            case R.id.hotspot_list_btn_retry:
                MMLog.e("wifi_connection_search_again/hotspot_list_btn_retry");
                mCurrentLayout = LayoutType.PROGRESS;
                // initResource resets the screen to the progress layout before a new search is
                // asked for.
                initResource();
                setSearchingLayout();
                searchWifiAp();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        MMLog.e("onBackPressed()");
        // initResource runs before super.onBackPressed, so the progress layout is restored before
        // the activity goes away.
        initResource();
        super.onBackPressed();
        WifiConnectionHelper.userCancelled(WiFiSenderActivity.this, false, true);
    }

    @Override
    public void onDestroy() {
        MMLog.e("onDestroy()");
        super.onDestroy();
        // Dismissal and clearing of the dialog fields run after super.onDestroy.
        destroyAllDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MMLog.d("resultCode : " + resultCode + ", requestCode : " + requestCode);
        // 3003 is the request code used by the location-setting dialog. If GPS is still off on
        // return, the screen closes instead of starting discovery.
        if (requestCode == 3003) {
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                finish();
            } else {
                initWifiConnection();
                try {
                    mConnectFailTimerThread.start();
                } catch (Exception e) {
                    mConnectFailTimerThread = null;
                    mConnectFailTimerThread = new Thread(new ConnectFailTimer());
                    mConnectFailTimerThread.start();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks Wi-Fi as set up before asking mInterface to connect, so that fatal errors reported
     * during the connect are not ignored by handleNetworkError.
     */
    private void initWifiConnection() {
        mIsWifiInit = true;
        mInterface.connect();
    }

    /**
     * Clears the selected SSID and shows the progress layout before asking mInterface for a new
     * search. With mInterface null, only the screen reset happens.
     */
    private void searchWifiAp() {
        mCurrentLayout = LayoutType.PROGRESS;
        initResource();
        mCurrentSsid = null;
        if (mInterface != null) {
            mInterface.retry(157);
        }
    }

    /**
     * The parameters are not read. The target comes from mCurrentDevice or mCurrentSsid, so
     * callers set the field first. In Wi-Fi Direct mode mCurrentDevice must be non-null.
     */
    private void connectDevice(String ssid, WifiP2pDevice device) {
        showProgressLayout();

        if (mIsWifiDirect) {
            mInterface.setConnectedDevice(mCurrentDevice.deviceName);
            WifiConnectionHelper.connectWifi(WiFiSenderActivity.this, mCurrentDevice);
        } else {
            WifiConnectionHelper.connectWifi(WiFiSenderActivity.this, mCurrentSsid);
        }
    }

    /**
     * Drops the text from the last '_' onward, so "Phone_1234" is shown as "Phone". An SSID
     * without '_' gives lastIndexOf -1, and substring(0, -1) then throws
     * StringIndexOutOfBoundsException.
     */
    private ArrayList<String> getApListWithPinCode(ArrayList<String> searchedSSIDlist) {
        ArrayList<String> ssidListWithPinCode = new ArrayList<String>();
        for (int i = 0; i < searchedSSIDlist.size(); i++) {
            String ssid = searchedSSIDlist.get(i);
            ssid = ssid.substring(0, ssid.lastIndexOf('_'));
            ssidListWithPinCode.add(ssid);
        }
        return ssidListWithPinCode;
    }

    /**
     * Shows each P2P device by its deviceName, in search order. That order lets the click handler
     * map a list position back to mSearchedDevicelist.
     */
    private ArrayList<String> getDeviceListWithPinCode(ArrayList<WifiP2pDevice> searchedDevicelist) {
        ArrayList<String> devListWithPinCode = new ArrayList<String>();
        for (int i = 0; i < searchedDevicelist.size(); i++) {
            WifiP2pDevice current = searchedDevicelist.get(i);
            String deviceName = current.deviceName;
            devListWithPinCode.add(deviceName);
        }
        return devListWithPinCode;
    }

    /**
     * The default branch hides both containers. It is reached only by a LayoutType value with no
     * case here.
     */
    private void changeLayout(LayoutType type) {
        mCurrentLayout = type;
        MMLog.e("mCurrentLayout = " + mCurrentLayout);
        switch (type) {
            case AP_LIST:
                mLayoutApList.setVisibility(View.VISIBLE);
                mLayoutProgress.setVisibility(View.GONE);
                break;
            case PROGRESS:
                mLayoutApList.setVisibility(View.GONE);
                mLayoutProgress.setVisibility(View.VISIBLE);
                break;
            default:
                mLayoutApList.setVisibility(View.GONE);
                mLayoutProgress.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The adapter shows the shortened names, but a click reads the full SSID from
     * mSearchedSSIDlist at the same position. Both lists must keep the same order and length.
     */
    private void showAPListLayout(ArrayList<String> searchedSSIDlist) {
        mAPListView = (ListView) findViewById(R.id.wifi_connection_ap_list);

        mArrayAdapter = new ArrayAdapter<String>(WiFiSenderActivity.this, R.layout.bnr_via_wifi_ap_list_item,
                getApListWithPinCode(searchedSSIDlist));
        mAPListView.setAdapter(mArrayAdapter);
        mAPListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No bounds check is done here, unlike the device list. The position is trusted to
                // match mSearchedSSIDlist.
                String searchedSsid = mSearchedSSIDlist.get(position);
                mCurrentSsid = searchedSsid;

                connectDevice(mCurrentSsid, null);
                setConnectingLayout();
            }
        });
        changeLayout(LayoutType.AP_LIST);
        setActionBar();
        mArrayAdapter.notifyDataSetChanged();
    }

    private void showDevListLayout(ArrayList<WifiP2pDevice> searchedDevicelist) {
        mAPListView = (ListView) findViewById(R.id.wifi_connection_ap_list);

        mArrayAdapter = new ArrayAdapter<String>(WiFiSenderActivity.this, R.layout.bnr_via_wifi_ap_list_item,
                getDeviceListWithPinCode(searchedDevicelist));
        mAPListView.setAdapter(mArrayAdapter);
        mAPListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list may have been replaced by a new search since the adapter was built, so
                // a stale position is ignored instead of read past the end.
                if (mSearchedDevicelist != null && mSearchedDevicelist.size() > position) {
                    WifiP2pDevice searchedWifiP2pDevice = mSearchedDevicelist.get(position);
                    mCurrentDevice = searchedWifiP2pDevice;

                    connectDevice(null, mCurrentDevice);
                    setConnectingLayout();
                }
            }
        });
        changeLayout(LayoutType.AP_LIST);
        setActionBar();
        mArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Only the title text and hint change. Which container is visible is left to changeLayout.
     */
    private void setConnectingLayout() {
        isConnecting = true;
        mTitleText.setText(R.string.sp_connecting_NORMAL);
        View hint = findViewById(R.id.wifi_text_to_be_connected);
        if (hint != null) {
            hint.setVisibility(View.GONE);
        }
    }

    private void setSearchingLayout() {
        isConnecting = false;
        mTitleText.setText(R.string.sp_on_searching);
        View hint = findViewById(R.id.wifi_text_to_be_connected);
        if (hint != null) {
            hint.setVisibility(View.VISIBLE);
        }
    }

    private void showProgressLayout() {
        changeLayout(LayoutType.PROGRESS);
        setActionBar();
    }

    class QWModuleUIHandlerConnection extends QWModuleUIHandler {
        public QWModuleUIHandlerConnection(BaseActivity activity) {
            super(activity);
        }

        /**
         * Any result ends the run of empty searches. In SSID mode a single result is connected at
         * once without showing a list, and two or more are listed. In device mode the list is
         * always shown for the user to pick from.
         */
        public void onQMoveConnectSearchDeviceResult(Message msg) {
            MMLog.w("[onQMoveConnectSearchDeviceResult]");
            mSearchCount = 0;
            if (mIsWifiDirect != true) {
                mSearchedSSIDlist = msg.getData().getStringArrayList("device_search_result");
                if (mSearchedSSIDlist != null && mSearchedSSIDlist.isEmpty() != true) {
                    for (String str : mSearchedSSIDlist) {
                        MMLog.d("mSearchedSSIDlist(ssid) = " + str);
                    }
                    if (mSearchedSSIDlist.size() == 1) {
                        String ssid = mSearchedSSIDlist.get(0);
                        mCurrentSsid = ssid;
                        connectDevice(mCurrentSsid, null);
                    } else {
                        showAPListLayout(mSearchedSSIDlist);
                    }
                }
            } else {
                if (mSearchedDevicelist != null) {
                    mSearchedDevicelist.clear();
                }
                // The old list is cleared and then replaced by the one in the message. If the
                // message has no list, the field becomes null and nothing is shown.
                mSearchedDevicelist = msg.getData().getParcelableArrayList(
                        "device_search_result");
                if (mSearchedDevicelist != null && mSearchedDevicelist.isEmpty() != true) {
                    for (WifiP2pDevice searchedWifiP2pDevice : mSearchedDevicelist) {
                    }
                    showDevListLayout(mSearchedDevicelist);
                }
            }
        };

        public void onQMoveConnectSelectApRetry(Message msg) {
        };

        /**
         * Waits 2 seconds and searches again while the count is below 3. For example, counts 0, 1
         * and 2 each trigger a retry, and the next empty result, at count 3, resets the count and
         * shows the fail dialog. The sleep blocks whichever thread delivers this callback.
         */
        public void onQMoveConnectNoAPSearched(Message msg) {
            MMLog.w("[onQMoveConnectNoAPSearched]message = " + msg);
            if (mSearchCount < 3) {
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                searchWifiAp();
                mSearchCount++;
            } else {
                mSearchCount = 0;
                if (!isGeneralExceptionDialogShowing()) {
                    if (DialogBuilder.isShowing(mConnectAvailableTapAllowConnectionDialog)) {
                        mConnectAvailableTapAllowConnectionDialog.dismiss();
                    }
                    DialogBuilder.showDialog(mConnectFailDialog);
                }
            }

        };

        /**
         * Reaching the peer stops the fail timer before it can post its timeout. QMOVE_READY then
         * goes to the peer, and isConnected is saved so that later errors are treated as
         * mid-transfer failures.
         */
        public void onQMoveConnectRecvDeviceInfo(Message msg) {
            MMLog.w("[onQMoveConnectRecvDeviceInfo]message = " + msg.what);
            mConnectFailTimerThread.interrupt();
            WifiConnectionHelper.sendMessageToServer(WiFiSenderActivity.this,
                    "QMOVE_READY");

            SharedPreferences pref = getSharedPreferences("service",
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("isConnected", true);
            // commit() writes at once, so handleNetworkError sees the flag on its next read.
            editor.commit();

        };

        /**
         * Without mInterface the error code cannot be read, so the callback does nothing.
         */
        public void onQMoveConnectFatalError(Message msg) {
            if (mInterface != null) {
                handleNetworkError();
            }
        };

        public void onQMoveReceiveMsg(Message msg) {
            MMLog.w("[onQMoveReceiveMsg]message = " + msg);
            String recvMsg = msg.getData().getString("remote_receive_message");
            // The peer's message is JSON. If it does not map to a DeviceInfo, it is logged and
            // dropped.
            DeviceInfo deviceInfo = (DeviceInfo) JsonUtil.jsonToObject(mContext, recvMsg);
            if (deviceInfo == null) {
                MMLog.e("Does not match format!!");
                return;
            }
            String type = deviceInfo.getMessageType();
            MMLog.w("[onQMoveReceiveMsg]type = " + type);
            if ("QMOVE_ACCEPT_TO_CONNECT".equals(type)) {
                // The accept is acted on only while the progress layout is shown. When the peer
                // list is up, the message is ignored.
                if (mCurrentLayout == LayoutType.PROGRESS) {
                    WifiConnectionHelper.sendMessageToServer(WiFiSenderActivity.this,
                            "QMOVE_READY_OK");

                    // Passed on to CategoryListActivity, as whole numbers, as the receiver's free space.
                    mReceiverInternalFreeSpace = deviceInfo.mInternalFreeSpace;
                    mReceiverSDCardFreeSpace = deviceInfo.mSDCardFreeSpace;
                    if (BackupFileManager.isPreviousWiFiBackupFileExist(mContext)) {
                        // In multi-transfer mode the old backup file is deleted without asking.
                        // Otherwise the user chooses in the existing-file dialog, unless a general
                        // exception dialog is already up.
                        if (BNRMediator.getInstance().isMultiTransfer()) {
                            BackupFileManager.deletePreviousBackupFile(mContext, true);
                            startCategoryListActivity();
                        } else if (!isGeneralExceptionDialogShowing()) {
                            DialogBuilder.showDialog(mAlreadyBackupFileExistDialog);
                        }
                    } else {
                        startCategoryListActivity();
                    }
                }
            } else if ("QMOVE_USER_CANCEL".equals(type)) {
                // Wi-Fi is released and the flag cleared, so a network error that follows the
                // peer's cancel is ignored by handleNetworkError.
                WifiConnectionHelper.releaseWifi(WiFiSenderActivity.this);
                mIsWifiInit = false;
                if (DialogBuilder.isShowing(mConnectAvailableTapAllowConnectionDialog)) {
                    mConnectAvailableTapAllowConnectionDialog.dismiss();
                }
                DialogBuilder.showDialog(mUserCancelFromReceiverDuringBackupDialog);
            } else if ("QMOVE_ACCEPT_TO_RESTORE".equals(type)) {
                // Only recorded here. The backup-file dialogs and startCategoryListActivity read
                // it later.
                mAcceptToReceiving = true;
            }
        };

    };

    /**
     * Sleeps 60 seconds and then posts what 1. An interrupt during the sleep ends the run without
     * posting.
     */
    private class ConnectAvailableTimer implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(60 * 1 * 1000);
            } catch (InterruptedException e) {
                MMLog.e("[ConnectAvailableTimer]Interrupted by LGBackupMsg, Leaving~~~");
                return;
            }
            MMLog.e("[ConnectAvailableTimer]show popup");
            mHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Sleeps 60 seconds and then posts what 0, the connect timeout. Receiving device info
     * interrupts it first, so a normal connection posts nothing.
     */
    private class ConnectFailTimer implements Runnable {
        @Override
        public void run() {
            try {
                Thread.sleep(60 * 1 * 1000);
            } catch (InterruptedException e) {
                MMLog.e("[ConnectFailTimer]Interrupted by LGBackupMsg, Leaving~~~");
                return;
            }
            MMLog.e("[ConnectFailTimer]ReadyMsg timeout Error");
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Returns early if the activity is finishing or Wi-Fi was never set up or was already
     * released. After that, isConnected decides whether the failure happened during a transfer or
     * before any connection.
     */
    private void handleNetworkError() {
        if (isFinishing()) {
            MMLog.e("activity is finish");
            return;
        } else if (!mIsWifiInit) {
            MMLog.e("not init qmove");
            return;
        } else {
            SharedPreferences pref = getSharedPreferences(
                    "service", Context.MODE_PRIVATE);
            if (pref.getBoolean("isConnected", false)) {
                if (DialogBuilder.isShowing(mConnectAvailableTapAllowConnectionDialog)) {
                    mConnectAvailableTapAllowConnectionDialog.dismiss();
                }
                // Only WIFI_NETWORK_EXCEPTION and WIFI_DISABLED are handled. For any other code
                // the tap-to-allow prompt is dismissed and nothing else is shown.
                int errCode = mInterface.getFatalErrorCode();
                try {
                    if (errCode == ErrorCode.WIFI_NETWORK_EXCEPTION.value()) {
                        MMLog.e("[handleNetworkError]WIFI_NETWORK_EXCEPTION");
                        if (WifiConnectionHelper.isWifiEnabled(mContext)) {
                            // When the peer has already cancelled, its dialog is left in place
                            // instead of adding the disconnect dialog. Wi-Fi is released in either
                            // case.
                            if (!DialogBuilder.isShowing(mUserCancelFromReceiverDuringBackupDialog)) {
                                DialogBuilder.showDialog(mDisconnectedDuringBackupDialog);
                            }
                        } else {
                            DialogBuilder.showDialog(mWifiTurnOffDuringBackupDialog);
                        }
                        WifiConnectionHelper.releaseWifi(mContext);
                        mIsWifiInit = false;
                    } else if (errCode == ErrorCode.WIFI_DISABLED.value()) {
                        MMLog.e("[handleNetworkError]WIFI_DISABLED");
                        WifiConnectionHelper.releaseWifi(mContext);
                        mIsWifiInit = false;
                        DialogBuilder.showDialog(mWifiTurnOffDuringBackupDialog);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (!isGeneralExceptionDialogShowing()) {
                    if (DialogBuilder.isShowing(mConnectAvailableTapAllowConnectionDialog)) {
                        mConnectAvailableTapAllowConnectionDialog.dismiss();
                    }
                    DialogBuilder.showDialog(mConnectFailDialog);
                }
            }
        }
    }

    /**
     * Picks the found device whose deviceAddress equals the NFC-supplied MAC. If several match,
     * the last one wins. A null address matches nothing, and an empty one skips the search. It
     * connects to whatever mCurrentDevice holds afterwards, possibly an earlier pick.
     */
    public void nfcProcessing() {
        if(!"".equals(mMacAddressViaNFC)) {
            for (WifiP2pDevice searchedWifiP2pDevice : mSearchedDevicelist) {
                MMLog.i("[NFC] SearchedDevice : " + searchedWifiP2pDevice.deviceAddress);
                if (searchedWifiP2pDevice.deviceAddress.equals(mMacAddressViaNFC)) {
                        mCurrentDevice = searchedWifiP2pDevice;
                }
            }
        }
        if (mCurrentDevice != null) {
            connectDevice(null, mCurrentDevice);
        }
    }

    @Override
    protected void destroyAllDialog() {
        super.destroyAllDialog();
        DialogBuilder.removeDialog(mConnectAvailableTapAllowConnectionDialog);
        mConnectAvailableTapAllowConnectionDialog = null;
        DialogBuilder.removeDialog(mConnectFailDialog);
        mConnectFailDialog = null;
        DialogBuilder.removeDialog(mAlreadyBackupFileExistDialog);
        mAlreadyBackupFileExistDialog = null;
        DialogBuilder.removeDialog(mNotAcceptFromServerDialog);
        mNotAcceptFromServerDialog = null;
        DialogBuilder.removeDialog(mLocationSettingDialog);
        mLocationSettingDialog = null;
    }

    @Override
    protected void createDialog() {
        super.createDialog();
        createConnectAvailableTapAllowConnectionDialog();
        createConnectFailDialog();
        createAlreadyBackupFileExistDialog();
        createNotAcceptFromServerDialog();
        createLocationSettingDialog();
    }

    private void createConnectAvailableTapAllowConnectionDialog() {
        if (mConnectAvailableTapAllowConnectionDialog == null) {
            mConnectAvailableTapAllowConnectionDialog = DialogBuilder.createAlertDialog(
                    DIALOG_TYPE.CONNECT_AVAILABLE_TAP_ALLOW_CONNECTION,
                    WiFiSenderActivity.this,

                    null,

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
                    );
        }
    }

    private void createConnectFailDialog() {
        if (mConnectFailDialog == null) {
            mConnectFailDialog = DialogBuilder.createAlertDialog(
                    DIALOG_TYPE.WIFI_ERROR_CONNECT_FAIL,
                    WiFiSenderActivity.this,

                    null,

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The fail dialog's listener asks mInterface to retry with 159 and
                            // then runs searchWifiAp, which makes its own retry call with 157.
                            mInterface.retry(159);
                            searchWifiAp();
                        }
                    });
        }
    }

    private void createAlreadyBackupFileExistDialog() {
        if (mAlreadyBackupFileExistDialog == null) {
            mAlreadyBackupFileExistDialog = DialogBuilder.createAlertDialog(
                    DIALOG_TYPE.WIFI_ALREADY_FILE_EXIST,
                    WiFiSenderActivity.this,

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The first listener deletes the old backup file and goes on to
                            // category selection, so a new backup is made.
                            BackupFileManager.deletePreviousBackupFile(mContext, true);
                            startCategoryListActivity();
                            dialog.dismiss();
                        }
                    },

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The second listener resends the old file only if the peer has
                            // accepted restoring. The size is the backup file size plus the length
                            // of each subfile, so 1000 plus subfiles of 200 and 300 gives 1500. If
                            // the peer has not accepted, the not-accepted dialog is shown.
                            if (mAcceptToReceiving) {
                                mEstimatedSizeInt = BackupFileManager.getBackupFileSize(mContext);
                                SharedPreferences pref = mContext.getSharedPreferences(
                                        "service",
                                        Context.MODE_PRIVATE);
                                ArrayList<File> subfiles = WirelessQMoveUtils.getSubfileList(
                                        pref.getString("backupPathWifi", ""),
                                        pref.getString("backupName", ""));
                                if (subfiles != null) {
                                    for (File curfile : subfiles) {
                                        mEstimatedSizeInt += curfile.length();
                                    }
                                }
                                startProgressViewActivity();
                            } else {
                                DialogBuilder.showDialog(mNotAcceptFromServerDialog);
                            }
                            dialog.dismiss();
                        }
                    }
                    );
        }
    }

    private void createNotAcceptFromServerDialog() {
        if (mNotAcceptFromServerDialog == null) {
            mNotAcceptFromServerDialog = DialogBuilder.createAlertDialog(
                    DIALOG_TYPE.WIFI_NOT_ACCEPT_FROM_SERVER,
                    WiFiSenderActivity.this,

                    null,

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If the accept has arrived since the dialog opened, the old file is
                            // sent as in the existing-file dialog. If not, and the file still
                            // exists, the choice is offered again, so the user goes back and forth
                            // between the two dialogs until the peer accepts.
                            if (mAcceptToReceiving) {
                                mEstimatedSizeInt = BackupFileManager.getBackupFileSize(mContext);
                                SharedPreferences pref = mContext.getSharedPreferences(
                                        "service",
                                        Context.MODE_PRIVATE);
                                ArrayList<File> subfiles = WirelessQMoveUtils.getSubfileList(
                                        pref.getString("backupPathWifi", ""),
                                        pref.getString("backupName", ""));
                                if (subfiles != null) {
                                    for (File curfile : subfiles) {
                                        mEstimatedSizeInt += curfile.length();
                                    }
                                }
                                startProgressViewActivity();
                            } else {
                                if (BackupFileManager.isPreviousWiFiBackupFileExist(mContext)
                                        && !isGeneralExceptionDialogShowing()) {
                                    DialogBuilder.showDialog(mAlreadyBackupFileExistDialog);
                                }
                            }
                            dialog.dismiss();
                        }
                    });
        }
    }

    private void createLocationSettingDialog() {
        if (mLocationSettingDialog == null) {
            mLocationSettingDialog = DialogBuilder
                    .createAlertDialog(DIALOG_TYPE.LOCATION_SETTING,
                            WiFiSenderActivity.this,

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The first listener closes the screen, because discovery is
                                    // not started without location.
                                    finish();
                                }
                            },

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Request code 3003 must match the check in onActivityResult,
                                    // which resumes discovery once GPS is on.
                                    startActivityForResult(intent, 3003);
                                    dialog.dismiss();
                                }
                            });
        }
    }

    /**
     * Starts the transfer of the existing backup file. The storage type is taken from the volume
     * that contains the saved backup path, and the volume list is loaded and cached on mInterface
     * when it is not cached yet. With mInterface null, STORAGE_LOCATION is left out.
     */
    private void startProgressViewActivity() {
        ArrayList<Parcelable> excuteList = new ArrayList<Parcelable>();

        Intent i = new Intent(this, ProgressViewActivity.class);
        i.setAction("com.lge.mobilemigration.action.MIGRATION");
        i.putExtra("SEND_PREVIOUS_FILE", true);
        i.putExtra("BACKUP_SIZE_PASSED", mEstimatedSizeInt);
        MMLog.d("mEstimatedSizeInt   "+mEstimatedSizeInt);

        String prevPath = getSharedPreferences("service",
                Context.MODE_PRIVATE).getString("backupPathWifi", "");
        MMLog.v("[startProgressViewActivity]prevPath = " + prevPath);

        if (mInterface != null) {
            sIsWiFiTransfer = true;
            mInterface.setWifiTransfer(sIsWiFiTransfer);

            StorageVolumeListVO storageVolumeList = mInterface.getStorageVolumeList();
            if (storageVolumeList == null) {
                try {
                    storageVolumeList = StorageManager.getStorageVolumeList(this);
                    mInterface.setStorageVolumeList(storageVolumeList);
                } catch (MMException e) {
                    e.printStackTrace();
                }
            }

            if (storageVolumeList != null) {
                // If no volume contains the backup path, the storage type already set on
                // mInterface is kept and sent.
                StorageVolumeVO volume = storageVolumeList.getVolumeByFullPath(prevPath);
                if (volume != null) {
                    mInterface.setStorageType(volume.getType());
                } else {
                    MMLog.e("volume returns null!!");
                }
            }
            MMLog.v("[startProgressViewActivity]storageType = " + mInterface.getStorageType());

            i.putExtra("STORAGE_LOCATION", mInterface.getStorageType().value());
        }
        // The list is always empty when it is sent.
        i.putParcelableArrayListExtra("excuteList", excuteList);

        startActivity(i);
        // finish() removes this screen, so back from the next screen does not return to the
        // search.
        finish();
    }

    /**
     * Marks the transfer as Wi-Fi, reloads and caches the storage volumes, and opens category
     * selection with the peer's answers. With mInterface null nothing starts and the screen stays
     * open.
     */
    private void startCategoryListActivity() {
        sIsWiFiTransfer = true;

        if (mInterface != null) {
            mInterface.setWifiTransfer(sIsWiFiTransfer);
            StorageVolumeListVO storageVolumeList = null;
            try {
                storageVolumeList = StorageManager.getStorageVolumeList(this);
                mInterface.setStorageVolumeList(storageVolumeList);
            } catch (MMException e) {
                e.printStackTrace();
            }
            String prevPath = BackupFileManager.getStoragePathWithLargerAvailableSpace(mContext);
            MMLog.v("StorageType = " + mInterface.getStorageType() + ", backupPath = " + prevPath);

            Intent i = new Intent(this, CategoryListActivity.class);
            i.setAction("com.lge.mobilemigration.action.MIGRATION");
            i.putExtra("STORAGE_LOCATION", mInterface.getStorageType().value());
            i.putExtra("ACCEPT_TO_RESTORE", mAcceptToReceiving);
            // Each free-space value is parsed as a double and cut to an int, so "12345.6" is sent
            // as 12345, and a null or empty value is sent as -1. A value that is not numeric makes
            // parseDouble throw NumberFormatException.
            i.putExtra("RECEIVER_INTERNAL_FREE_SPACE", TextUtils.isEmpty(mReceiverInternalFreeSpace) ? -1 : (int) Double.parseDouble(mReceiverInternalFreeSpace));
            i.putExtra("RECEIVER_SDCARD_FREE_SPACE", TextUtils.isEmpty(mReceiverSDCardFreeSpace) ? -1 : (int) Double.parseDouble(mReceiverSDCardFreeSpace));
            startActivity(i);
            finish();
        }
    }

}
