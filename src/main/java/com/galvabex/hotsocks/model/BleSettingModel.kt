/*
 * Mutable holder for six integer settings, each starting at zero.
 */
package com.galvabex.hotsocks.model

class BleSettingModel {
    var temp = 0
    var level = 0
    var charge = 0
    var heat = 0
    var timer = 0
    var time = 0
}
