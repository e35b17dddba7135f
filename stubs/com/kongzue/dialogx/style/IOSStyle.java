package com.kongzue.dialogx.style;

/**
 * Stand-in for DialogX's iOS style, which no registry here serves, written for this project: it hands every part
 * of the look on to the style that the served DialogX draws itself.
 */
public class IOSStyle extends MaterialStyle {

    public static IOSStyle style() {
        return new IOSStyle();
    }
}
