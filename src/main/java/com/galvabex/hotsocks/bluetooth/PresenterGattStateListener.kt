package com.galvabex.hotsocks.bluetooth

/**
 * index is the device's position in the held list, or -1 if it is not held. status is 1 for
 * connected and 0 for disconnected.
 */
interface PresenterGattStateListener {
    fun onStateChange(index:Int, status:Int)
}
