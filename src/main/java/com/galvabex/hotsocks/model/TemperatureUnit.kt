/*
 * Temperature scale with a fixed integer code: C is 0 and F is 1.
 */
package com.galvabex.hotsocks.model

enum class TemperatureUnit(val value: Int) {
    C(0),
    F(1)
}
