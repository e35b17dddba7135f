/*
 * Base class that holds a Context, the write and notify UUID strings, and two open
 * connection-state flags that start false for subclasses to override or update.
 */
package com.galvabex.hotsocks.bluetooth

import android.content.Context

/**
 * 通用控制蓝牙方法
 */
open class BleBinder(var context: Context) {
    companion object {
        const val TAG = "BleBinder"
        // 蓝牙写的服务 和 特征值的UUID
        const val UUID_WRITE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
        // 蓝牙通知的服务 和 特征值的UUID
        const val UUID_NOTIFY = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
    }
    open var isConnect = false
    open var isFindService = false
}
