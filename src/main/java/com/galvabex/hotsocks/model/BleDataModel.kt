/*
 * Mutable holder for one set of device readings and state; every number starts at zero and
 * deviceOn starts true, and toString prints all fields.
 */
package com.galvabex.hotsocks.model

class BleDataModel {
    var temp = 0
    var level = 0
    var charge = 0
    var heat = 0
    var timer = 0
    var time = 0
    var vBat = 0
    var qBat = 0
    var receiveTime = 0L
    var deviceOn = true

    override fun toString(): String {
        return "BleDataModel(temp=$temp, level=$level, charge=$charge, heat=$heat, timer=$timer, time=$time, vBat=$vBat, qBat=$qBat, receiveTime=$receiveTime, deviceOn=$deviceOn)"
    }
}
