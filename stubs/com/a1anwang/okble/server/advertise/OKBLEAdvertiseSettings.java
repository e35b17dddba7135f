// Stand-in for OKBLE's OKBLEAdvertiseSettings, written for this project: wraps Android's AdvertiseSettings.
package com.a1anwang.okble.server.advertise;

import android.bluetooth.le.AdvertiseSettings;

public class OKBLEAdvertiseSettings {
    private final AdvertiseSettings settings;

    private OKBLEAdvertiseSettings(AdvertiseSettings settings) {
        this.settings = settings;
    }

    AdvertiseSettings getSettings() {
        return settings;
    }

    public static class Builder {
        private final AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();

        public Builder setConnectable(boolean connectable) {
            builder.setConnectable(connectable);
            return this;
        }

        public OKBLEAdvertiseSettings build() {
            return new OKBLEAdvertiseSettings(builder.build());
        }
    }
}
