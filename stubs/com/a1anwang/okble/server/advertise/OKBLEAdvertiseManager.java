// Stand-in for OKBLE's OKBLEAdvertiseManager, written for this project: sends one BLE advert at a time with
// Android's BluetoothLeAdvertiser.
package com.a1anwang.okble.server.advertise;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

public class OKBLEAdvertiseManager {
    private final Context context;
    /** The advertiser and callback of the running advert; null while none runs. */
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback advertiseCallback;

    public OKBLEAdvertiseManager(Context context) {
        this.context = context;
    }

    /** Stops a running advert first; onStartFailure when Bluetooth is off. */
    public synchronized void startAdvertising(OKBLEAdvertiseSettings settings, OKBLEAdvertiseData data,
                                              final OKBLEAdvertiseCallback callback) {
        stopAdvertising();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        BluetoothLeAdvertiser leAdvertiser =
                adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeAdvertiser() : null;
        if (leAdvertiser == null) {
            callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED,
                    "Bluetooth LE advertising is not available");
            return;
        }
        advertiser = leAdvertiser;
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                callback.onStartSuccess();
            }

            @Override
            public void onStartFailure(int errorCode) {
                callback.onStartFailure(errorCode, "Advertising failed with error code " + errorCode);
            }
        };
        leAdvertiser.startAdvertising(settings.getSettings(), data.getData(), advertiseCallback);
    }

    public synchronized void stopAdvertising() {
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
            advertiser = null;
            advertiseCallback = null;
        }
    }
}
