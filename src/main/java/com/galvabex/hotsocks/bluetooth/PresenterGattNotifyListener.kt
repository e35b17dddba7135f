/*
 * Callback receiving each complete notification JSON string, with temperatures merged when two
 * socks are held.
 */
package com.galvabex.hotsocks.bluetooth

interface PresenterGattNotifyListener {
    fun onNotify(notify:String)
}
