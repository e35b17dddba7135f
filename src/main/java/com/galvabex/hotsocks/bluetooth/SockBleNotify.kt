/*
 * Holds one parsed sock notification; fastjson fills these fields by name, and refreshTempUI
 * rewrites temp before serialising it back.
 */
package com.galvabex.hotsocks.bluetooth

class SockBleNotify {
    var last_temp:Int =0
    var timer:Int =0
    var time:Int =0
    var vbat:Float =0f
    var heat:Int =0
    var charge:Int =0
    var temp:Int =0

    override fun toString(): String {
        return "SockBleNotify(last_temp=$last_temp, timer=$timer, time=$time, vbat=$vbat, heat=$heat, charge=$charge, temp=$temp)"
    }


}
