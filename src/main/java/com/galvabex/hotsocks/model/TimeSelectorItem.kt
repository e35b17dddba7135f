/*
 * Mutable entry for a time choice: a label, a selection flag and a Long time value.
 */
package com.galvabex.hotsocks.model

class TimeSelectorItem(var name: String, var isSelect: Boolean, var time: Long) {

}
