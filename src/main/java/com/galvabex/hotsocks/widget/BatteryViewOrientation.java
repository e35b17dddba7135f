/*
 * Orientations for BatteryView, each a horizontal or vertical placement of it.
 */
package com.galvabex.hotsocks.widget;

public enum BatteryViewOrientation {
    /** 设置BatteryView为水平状态, 且充电头朝左 */
    HORIZONTAL_LEFT,
    HORIZONTAL_RIGHT,
    /** 设置BatteryView为垂直状态, 且充电头朝顶部 */
    VERTICAL_TOP,
    VERTICAL_BOTTOM,
}
