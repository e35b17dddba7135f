// Stand-in for OKBLE's OKBLEAdvertiseData, written for this project: wraps Android's AdvertiseData.
package com.a1anwang.okble.server.advertise;

import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;

public class OKBLEAdvertiseData {
    private final AdvertiseData data;

    private OKBLEAdvertiseData(AdvertiseData data) {
        this.data = data;
    }

    AdvertiseData getData() {
        return data;
    }

    public static class Builder {
        private final AdvertiseData.Builder builder = new AdvertiseData.Builder();

        /** The name carried is the Bluetooth adapter's name. */
        public Builder setIncludeDeviceName(boolean includeDeviceName) {
            builder.setIncludeDeviceName(includeDeviceName);
            return this;
        }

        public Builder addServiceUuid(ParcelUuid serviceUuid) {
            builder.addServiceUuid(serviceUuid);
            return this;
        }

        public OKBLEAdvertiseData build() {
            return new OKBLEAdvertiseData(builder.build());
        }
    }
}
