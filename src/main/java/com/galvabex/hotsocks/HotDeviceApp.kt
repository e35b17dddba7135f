/*
 * Sets up process-wide state at application start: a default handler for uncaught exceptions on
 * every thread, then the global configuration of the DialogX dialog library.
 */
package com.galvabex.hotsocks

import android.app.Application
import com.kongzue.dialogx.DialogX
import com.kongzue.dialogx.style.IOSStyle

class HotDeviceApp: Application() {
    override fun onCreate() {
        super.onCreate()
        // Installed before DialogX setup, so a crash during that setup also reaches
        // AppCrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(AppCrashHandler())
        initDialogX()
    }

    /**DialogX 对话框库的全局配置：VIEW 绘制方式、iOS 风格、浅色主题*/
    private fun initDialogX() {
        DialogX.init(this)
        DialogX.implIMPLMode = DialogX.IMPL_MODE.VIEW
        DialogX.useHaptic = true
        DialogX.globalStyle = IOSStyle.style()
        DialogX.globalTheme = DialogX.THEME.LIGHT
        DialogX.autoRunOnUIThread = true
    }

    private fun initBugly() {
    }
}
