package com.galvabex.hotsocks

import android.util.Log

/**
 * Default handler for uncaught exceptions: logs the crash, then hands it on to the handler that was installed
 * before it, so the app still ends as Android would end it.
 */
class AppCrashHandler : Thread.UncaughtExceptionHandler {
    private val previous: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        Log.e(TAG, "uncaughtException in ${thread.name}", throwable)
        previous?.uncaughtException(thread, throwable)
    }

    companion object {
        const val TAG = "AppCrashHandler"
    }
}
