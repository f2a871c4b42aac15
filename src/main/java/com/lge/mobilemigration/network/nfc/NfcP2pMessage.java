/*
 * Builds and parses an NFC peer-to-peer NDEF message that carries a title and a Wi-Fi MAC address
 * as type-length-value entries inside one external record under com.lge:lgbackup, followed by
 * Android Application Records. A sender sets the values, then calls setNdefMessage to register the
 * push message and a completion callback; in mode 1 a finished push launches WiFiSenderActivity. A
 * receiver passes the incoming NdefMessage to the third constructor, which fills the fields the
 * getters read.
 */
package com.lge.mobilemigration.network.nfc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.util.Log;

import com.lge.mobilemigration.service.interfaces.UIBridgeInterface;
import com.lge.mobilemigration.ui.WiFiSenderActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class NfcP2pMessage {
    /**
     * Type tags written before each entry's length byte; the parser keeps only entries with these
     * two tags.
     */
    private static final byte TYPE_TITLE = 0x01;
    private static final byte TYPE_WIFI_MAC_ADDRESS = 0x02;

    private static final String NDEF_TYPE = "lgbackup";
    private static final String LGE_DOMAIN = "com.lge";
    private static final String PACKAGE_NAMES[] = { "com.lge.bnr" };
    private static final String PRELOAD_PACKAGE_NAME = "com.lge.bnr";
    private static final String MARKET_PACKAGE_NAME = "com.lge.mobilemigration";

    private final static String LOG_TAG = "[BNR] NfcP2pMessage";

    private SharedPreferences mSharedPrefs = null;


    private Activity mActivity;
    private NfcAdapter mAdapter;

    /**
     * mode that define which function will be executed
     * after P2P running
     */
    private int mMode;

    // NFC P2P Messages
    private byte[] mTitle;
    private byte[] mWifiMacAddress;

    public NfcP2pMessage(Activity activity) {
        mActivity = activity;
        // Null when the device has no NFC; setNdefMessage and disableNdefMessage then do nothing.
        mAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    public NfcP2pMessage(Activity activity, int mode) {
        this(activity);
        // Mode 1 makes a completed push start the copy activity; other values only push.
        mMode = mode;
    }

    public NfcP2pMessage(Activity activity, NdefMessage ndef) {
        this(activity);

        if (ndef == null) {
            return;
        }

        for (NdefRecord record : ndef.getRecords()) {
            // createExternal stores the type as domain:type, so this matches records written by
            // setNdefMessage.
            if (Arrays.equals(record.getType(), LGE_DOMAIN.concat(":")
                    .concat(NDEF_TYPE).getBytes())) {
                byte[] payload = record.getPayload();
                int index = 0;
                // Needs two bytes left for the type and length header. Example: payload 01 03 'a'
                // 'b' 'c' reads type 1, length 3, copies abc and moves index from 2 to 5, ending
                // the loop.
                while (index < (payload.length - 1)) {
                    byte type = payload[index++];
                    // Masked so a length byte above 127 reads as 128 to 255 rather than negative.
                    int length = payload[index++] & 0xFF;
                    // A length running past the payload stops parsing; entries read before it are
                    // kept.
                    if (length > payload.length - index) {
                        break;
                    }
                    byte[] data = Arrays.copyOfRange(payload, index, index + length);

                    // Unknown tags are skipped by their length, and a repeated tag overwrites the
                    // earlier value.
                    switch (type) {
                        case TYPE_TITLE:
                            mTitle = data.clone();
                            break;
                        case TYPE_WIFI_MAC_ADDRESS:
                            mWifiMacAddress = data.clone();
                            break;
                    }

                    index += length;
                }
            }
        }
    }

    public String getTitle() {
        if (mTitle == null || mTitle.length == 0) {
            return null;
        }
        // Decodes with the platform default charset, matching the encoding used by setTitle.
        return new String(mTitle);
    }

    public void setTitle(String title) {
        // Null or empty input is ignored and the previous title stays.
        if (title == null || title.length() == 0) {
            return;
        }
        mTitle = title.getBytes();
    }

    public String getWifiMacAddress() {
        if (mWifiMacAddress == null || mWifiMacAddress.length == 0) {
            return null;
        }
        return new String(mWifiMacAddress);
    }

    public void setWifiMacAddress(String mac) {
        if (mac == null || mac.length() == 0) {
            return;
        }
        mWifiMacAddress = mac.getBytes();
    }

    /**
     * set NDEF (NFC Data Exchange Format) Message
     */
    public void setNdefMessage() {
        if (PACKAGE_NAMES == null || PACKAGE_NAMES.length == 0) {
            return;
        }
        NdefRecord[] agGroupRecord = new NdefRecord[PACKAGE_NAMES.length];
        /* aar: Android Application Record */
        for (int i = 0; i < PACKAGE_NAMES.length; i++) {
            agGroupRecord[i] = NdefRecord.createApplicationRecord(PACKAGE_NAMES[i]);
        }
        ArrayList<Byte> payloadList = new ArrayList<Byte>();

        /* add message */
        addPayload(payloadList, TYPE_TITLE, mTitle);
        // Unset fields add no entry, so the payload may be empty.
        addPayload(payloadList, TYPE_WIFI_MAC_ADDRESS, mWifiMacAddress);

        NdefRecord appspecific = NdefRecord.createExternal(LGE_DOMAIN, NDEF_TYPE,
                tobyteArray(payloadList));

        if (mAdapter != null) {
            mAdapter.setNdefPushMessage(new NdefMessage(appspecific, agGroupRecord),
                    mActivity);

            mAdapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback() {
                @Override
                public void onNdefPushComplete(NfcEvent event) {
                    // Posted to the UI thread, where mMode is read and the activity is launched.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 1 is the NFC data copy mode
                            if (mMode == 1) {
                                Log.i(LOG_TAG, "receive onNdefPushComplete : NFC_SET_DATA_COPY_MODE ,And runCopyActivity");
                                runCopyActivity();

                            }
                        }
                    });
                }
            }, mActivity);
        }
    }


    /**
     * Appends a type byte, a length byte and the message bytes to the payload.
     */
    private void addPayload(ArrayList<Byte> payload, byte type, byte[] message) {
        if (message == null || message.length == 0) {
            return;
        }
        payload.add(type);
        // Example: title abc appends 01, 03, then its three bytes.
        payload.add((byte)(message.length & 0xFF));

        for (byte item : message) {
            payload.add(item);
        }
    }

    private byte[] tobyteArray(ArrayList<Byte> byteList) {
        byte[] array = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            array[i] = byteList.get(i);
        }
        return array;
    }
    /**
     * disable the NFC p2p push message.
     */
    public void disableNdefMessage() {
        if (mAdapter != null) {
            // Passing null clears the push message for this activity.
            mAdapter.setNdefPushMessage(null, mActivity);
        }
    }


    private void runCopyActivity() {
        // Flags the transfer as Wi-Fi before launching the sender with is_run_by_NFC set.
        UIBridgeInterface.getInstance(mActivity).setWifiTransfer(true);
        Intent intent = new Intent(mActivity, WiFiSenderActivity.class);
        intent.putExtra("is_run_by_NFC", true);
        mActivity.startActivity(intent);
    }

}
