/*
 * Callback a view implements to receive a map of BLE data models and one optional model.
 */
package com.galvabex.hotsocks.view

import com.galvabex.hotsocks.model.BleDataModel

interface ISocksView {

    fun onUpdate(dataMap: MutableMap<String, BleDataModel>, data: BleDataModel?)
}
