package com.galvabex.hotsocks.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup

/**
 * A dialog shown at the bottom of the screen across its width. When it is created it calls its own no-argument
 * onCreate(), where subclasses set their content after calling super.
 */
open class BaseBottomDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onCreate()
        // Set after the subclass's content, since installing a floating window's decor resets its size to wrap.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    open fun onCreate() {
        window?.setGravity(Gravity.BOTTOM)
    }
}
