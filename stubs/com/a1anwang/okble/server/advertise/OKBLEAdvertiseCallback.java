// Stand-in for OKBLE's OKBLEAdvertiseCallback, written for this project: how an OKBLEAdvertiseManager advert started.
package com.a1anwang.okble.server.advertise;

public abstract class OKBLEAdvertiseCallback {
    public abstract void onStartSuccess();

    /** errorCode is one of android.bluetooth.le.AdvertiseCallback's ADVERTISE_FAILED_* values. */
    public abstract void onStartFailure(int errorCode, String errMsg);
}
