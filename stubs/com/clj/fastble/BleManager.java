// Stand-in for FastBle's BleManager, written for this project: scans, connects, sets the MTU,
// subscribes and writes over Android's own BluetoothLeScanner and BluetoothGatt.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * All state lives on the main thread: calls from other threads are posted to it, and every
 * callback to the app is made on it.
 */
public class BleManager {

    private static final String TAG = "BleManager";
    private static final long SCAN_MILLIS = 10000;
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BleManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final Map<String, BleDevice> scanned = new LinkedHashMap<>();
    private final Runnable scanEnd = this::cancelScan;
    private Application application;
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private long operateTimeout = 5000;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application app) {
        application = app;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /** A failed connect attempt is tried again up to count times, intervalMillis apart. */
    public BleManager setReConnectCount(int count, long intervalMillis) {
        reConnectCount = count;
        reConnectInterval = intervalMillis;
        return this;
    }

    /** MTU, notify and write requests unanswered after millis fail with a timeout. */
    public BleManager setOperateTimeout(long millis) {
        operateTimeout = millis;
        return this;
    }

    public boolean isSupportBle() {
        return adapter() != null
                && application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Scans for SCAN_MILLIS or until cancelScan; a scan already running is finished first. */
    public void scan(BleScanCallback callback) {
        onMain(() -> {
            // A scan already running is stopped and reported finished before the new one starts;
            // FastBle instead refuses a second scan with onScanStarted(false) while one runs.
            cancelScan();
            BluetoothAdapter adapter = adapter();
            BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (leScanner == null) {
                callback.onScanStarted(false);
                return;
            }
            ScanCallback current = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    handler.post(() -> found(this, result.getDevice()));
                }

                @Override
                public void onScanFailed(int errorCode) {
                    log("scan failed: " + errorCode);
                    handler.post(() -> {
                        if (scanCallback == this) {
                            cancelScan();
                        }
                    });
                }
            };
            scanner = leScanner;
            scanCallback = current;
            bleScanCallback = callback;
            scanned.clear();
            callback.onScanStarted(true);
            leScanner.startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), current);
            handler.postDelayed(scanEnd, SCAN_MILLIS);
        });
    }

    private void found(ScanCallback from, BluetoothDevice device) {
        if (from != scanCallback || scanned.containsKey(device.getAddress())) {
            return;
        }
        BleDevice bleDevice = new BleDevice(device);
        scanned.put(device.getAddress(), bleDevice);
        bleScanCallback.onScanning(bleDevice);
    }

    public void cancelScan() {
        onMain(() -> {
            if (scanCallback == null) {
                return;
            }
            handler.removeCallbacks(scanEnd);
            scanner.stopScan(scanCallback);
            BleScanCallback callback = bleScanCallback;
            scanner = null;
            scanCallback = null;
            bleScanCallback = null;
            callback.onScanFinished(new ArrayList<>(scanned.values()));
        });
    }

    /** Connects to the device, replacing any earlier connection to it. Call on the main thread. */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        // No Bluetooth-enabled check is made, so with Bluetooth off this stub still goes on to
        // connectGatt; FastBle's connect reports onConnectFail at once in that case.
        Connection old = connections.get(bleDevice.getMac());
        if (old != null) {
            old.close();
        }
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        handler.post(callback::onStartConnect);
        return connection.open();
    }

    public boolean isConnected(BleDevice bleDevice) {
        return getConnectState(bleDevice) == BluetoothProfile.STATE_CONNECTED;
    }

    public int getConnectState(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection == null ? BluetoothProfile.STATE_DISCONNECTED : connection.state;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection == null ? null : connection.gatt;
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        onMain(() -> {
            Connection c = connected(bleDevice);
            if (c == null) {
                callback.onSetMTUFailure(new BleException(BleException.CODE_OTHER, "not connected"));
            } else if (c.mtuCallback != null) {
                callback.onSetMTUFailure(busy());
            } else {
                c.mtuCallback = callback;
                handler.postDelayed(c.mtuTimeout, operateTimeout);
                if (!c.gatt.requestMtu(mtu)) {
                    c.mtuDone(0, new BleException(BleException.CODE_GATT, "requestMtu refused"));
                }
            }
        });
    }

    /** Enables notifications of the characteristic, then hands each one to the callback. */
    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify,
                       BleNotifyCallback callback) {
        onMain(() -> {
            Connection c = connected(bleDevice);
            BluetoothGattCharacteristic characteristic =
                    c == null ? null : c.characteristic(uuidService, uuidNotify);
            if (characteristic == null) {
                callback.onNotifyFailure(notFound());
            } else if (c.notifyCallback != null) {
                callback.onNotifyFailure(busy());
            } else if (!c.gatt.setCharacteristicNotification(characteristic, true)) {
                callback.onNotifyFailure(
                        new BleException(BleException.CODE_GATT, "setCharacteristicNotification refused"));
            } else {
                c.notifyCallback = callback;
                c.notifyCharacteristic = characteristic;
                handler.postDelayed(c.notifyTimeout, operateTimeout);
                BluetoothGattDescriptor ccc = characteristic.getDescriptor(CCC_DESCRIPTOR);
                if (ccc == null) {
                    c.notifyDone(null);
                } else {
                    int result = c.gatt.writeDescriptor(ccc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (result != BluetoothStatusCodes.SUCCESS) {
                        c.notifyDone(new BleException(BleException.CODE_GATT, "writeDescriptor refused: " + result));
                    }
                }
            }
        });
    }

    /**
     * Writes data to the characteristic in one write (the app never asks for split packets).
     * May be called from any thread.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data,
                      boolean split, BleWriteCallback callback) {
        onMain(() -> {
            Connection c = connected(bleDevice);
            BluetoothGattCharacteristic characteristic =
                    c == null ? null : c.characteristic(uuidService, uuidWrite);
            if (characteristic == null) {
                callback.onWriteFailure(notFound());
            } else if (c.writeCallback != null) {
                callback.onWriteFailure(busy());
            } else {
                c.writeCallback = callback;
                c.writeCharacteristic = characteristic;
                c.writeData = data;
                handler.postDelayed(c.writeTimeout, operateTimeout);
                // split is ignored and the whole array goes in a single write, so onWriteSuccess
                // always gets 1 of 1; FastBle with split true cuts the data into packets of 20
                // bytes by default.
                int result = c.gatt.writeCharacteristic(characteristic, data, characteristic.getWriteType());
                if (result != BluetoothStatusCodes.SUCCESS) {
                    c.writeDone(new BleException(BleException.CODE_GATT, "writeCharacteristic refused: " + result));
                }
            }
        });
    }

    /** Disconnects and closes every connection; connected ones report onDisConnected(true, ...). */
    public void disconnectAllDevice() {
        onMain(() -> {
            for (Connection c : new ArrayList<>(connections.values())) {
                boolean wasConnected = c.state == BluetoothProfile.STATE_CONNECTED;
                c.close();
                if (wasConnected) {
                    c.callback.onDisConnected(true, c.device, c.gatt, BluetoothGatt.GATT_SUCCESS);
                }
            }
        });
    }

    /** Ends every connection (also any reopened from onDisConnected) and the scan, and forgets them. */
    public void destroy() {
        onMain(() -> {
            disconnectAllDevice();
            cancelScan();
            for (Connection c : connections.values()) {
                c.close();
            }
            connections.clear();
        });
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = application.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    private Connection connected(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection != null && connection.state == BluetoothProfile.STATE_CONNECTED ? connection : null;
    }

    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            handler.post(action);
        }
    }

    private void log(String message) {
        if (log) {
            Log.d(TAG, message);
        }
    }

    private static BleException notFound() {
        return new BleException(BleException.CODE_OTHER, "not connected, or no such characteristic");
    }

    private static BleException busy() {
        return new BleException(BleException.CODE_OTHER, "an earlier request is still waiting for its answer");
    }

    private static BleException gattError(String what, int status) {
        return new BleException(BleException.CODE_GATT, what + " failed, gatt status " + status);
    }

    private BleException timeout() {
        return new BleException(BleException.CODE_TIMEOUT, "no answer within " + operateTimeout + " ms");
    }

    /** One connection to one device: its gatt, its state and its outstanding requests. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Runnable mtuTimeout = () -> mtuDone(0, timeout());
        final Runnable notifyTimeout = () -> notifyDone(timeout());
        final Runnable writeTimeout = () -> writeDone(timeout());
        BluetoothGatt gatt;
        int state = BluetoothProfile.STATE_DISCONNECTED;
        int retries;
        boolean closed;
        BleMtuChangedCallback mtuCallback;
        BleNotifyCallback notifyCallback;
        BluetoothGattCharacteristic notifyCharacteristic;
        BleWriteCallback writeCallback;
        BluetoothGattCharacteristic writeCharacteristic;
        byte[] writeData;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        BluetoothGatt open() {
            state = BluetoothProfile.STATE_CONNECTING;
            gatt = device.getDevice().connectGatt(application, false, this);
            return gatt;
        }

        void close() {
            closed = true;
            state = BluetoothProfile.STATE_DISCONNECTED;
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        BluetoothGattCharacteristic characteristic(String uuidService, String uuidCharacteristic) {
            BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
            return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
        }

        /** Before success: drop this gatt and try again after the interval, or give up. */
        void attemptFailed(int status) {
            log(device.getMac() + " connect attempt failed, status " + status);
            gatt.disconnect();
            gatt.close();
            gatt = null;
            if (retries++ < reConnectCount) {
                handler.postDelayed(() -> {
                    if (!closed) {
                        open();
                    }
                }, reConnectInterval);
            } else {
                state = BluetoothProfile.STATE_DISCONNECTED;
                callback.onConnectFail(device, gattError("connect", status));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                log(device.getMac() + " status " + status + ", state " + newState);
                if (g != gatt || closed) {
                    return;
                }
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        state = BluetoothProfile.STATE_DISCONNECTED;
                        closed = true;
                        g.close();
                        callback.onDisConnected(false, device, g, status);
                    }
                } else if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!g.discoverServices()) {
                        attemptFailed(status);
                    }
                } else {
                    attemptFailed(status);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt || closed || state != BluetoothProfile.STATE_CONNECTING) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    attemptFailed(status);
                    return;
                }
                state = BluetoothProfile.STATE_CONNECTED;
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            handler.post(() -> {
                if (g == gatt) {
                    mtuDone(mtu, status == BluetoothGatt.GATT_SUCCESS ? null : gattError("mtu", status));
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                if (g == gatt && descriptor.getCharacteristic() == notifyCharacteristic
                        && CCC_DESCRIPTOR.equals(descriptor.getUuid())) {
                    notifyDone(status == BluetoothGatt.GATT_SUCCESS ? null : gattError("descriptor write", status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            handler.post(() -> {
                BleNotifyCallback cb = notifyCallbacks.get(characteristic.getUuid());
                if (g == gatt && cb != null) {
                    cb.onCharacteristicChanged(value);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                                          int status) {
            handler.post(() -> {
                if (g == gatt && characteristic == writeCharacteristic) {
                    writeDone(status == BluetoothGatt.GATT_SUCCESS ? null : gattError("write", status));
                }
            });
        }

        void mtuDone(int mtu, BleException error) {
            BleMtuChangedCallback cb = mtuCallback;
            if (cb == null) {
                return;
            }
            mtuCallback = null;
            handler.removeCallbacks(mtuTimeout);
            if (error == null) {
                cb.onMtuChanged(mtu);
            } else {
                cb.onSetMTUFailure(error);
            }
        }

        void notifyDone(BleException error) {
            BleNotifyCallback cb = notifyCallback;
            if (cb == null) {
                return;
            }
            if (error == null) {
                notifyCallbacks.put(notifyCharacteristic.getUuid(), cb);
            }
            notifyCallback = null;
            notifyCharacteristic = null;
            handler.removeCallbacks(notifyTimeout);
            if (error == null) {
                cb.onNotifySuccess();
            } else {
                cb.onNotifyFailure(error);
            }
        }

        void writeDone(BleException error) {
            BleWriteCallback cb = writeCallback;
            if (cb == null) {
                return;
            }
            byte[] data = writeData;
            writeCallback = null;
            writeCharacteristic = null;
            writeData = null;
            handler.removeCallbacks(writeTimeout);
            if (error == null) {
                cb.onWriteSuccess(1, 1, data);
            } else {
                cb.onWriteFailure(error);
            }
        }
    }
}
