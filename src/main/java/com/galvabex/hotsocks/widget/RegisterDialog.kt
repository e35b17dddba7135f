/*
 * Shows a bottom-sheet registration form and submits what the user typed. Pressing post makes
 * register copy the four text fields into a RegisterModel with a fresh random UUID as id,
 * serialize it with fastjson and post it to HotServer under "User". The dialog is then dismissed
 * at once, without waiting for the reply. The request callback reports success or failure through
 * WaitDialog, and the main-thread handler dismisses that after 500 ms.
 */
package com.galvabex.hotsocks.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText
import com.alibaba.fastjson.JSON
import com.galvabex.hotsocks.R
import com.galvabex.hotsocks.api.HotServer
import com.galvabex.hotsocks.model.RegisterModel
import com.galvabex.hotsocks.storage.AppSharedPreferences
import com.kongzue.dialogx.dialogs.WaitDialog
import java.io.IOException
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class RegisterDialog(context: Context) : BaseBottomDialog(context), View.OnClickListener {
    val TAG = "RegisterDialog"
    private lateinit var mRegisterName: EditText
    private lateinit var mRegisterSex: EditText
    private lateinit var mRegisterPhone: EditText
    private lateinit var mRegisterEmail: EditText
    /**
     * Bound to the main looper so the delayed WaitDialog dismissal runs on the UI thread,
     * whichever thread calls the callback.
     */
    private var handler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        super.onCreate()
        setContentView(R.layout.dialog_register)
        findViewById<View>(R.id.register_post).setOnClickListener(this)
        findViewById<View>(R.id.register_continue).setOnClickListener(this)
        // The lateinit fields are assigned only here, so register must not run before onCreate or
        // reading them throws.
        mRegisterName = findViewById(R.id.register_user_name)
        mRegisterSex = findViewById(R.id.register_sex)
        mRegisterPhone = findViewById(R.id.register_phone_num)
        mRegisterEmail = findViewById(R.id.register_email_address)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.register_post -> {
                // register only starts the request, so the result shows up through WaitDialog
                // after this dialog has already closed.
                register()
                this@RegisterDialog.dismiss()
            }
            R.id.register_continue -> {
                this@RegisterDialog.dismiss()
            }
        }
    }

    private fun register() {
        val data = RegisterModel()
        data.email = mRegisterEmail.text.toString()
        data.userName = mRegisterName.text.toString()
        data.gender = mRegisterSex.text.toString()
        data.phoneNum = mRegisterPhone.text.toString()
        // A new UUID on every call, so pressing post twice sends two records with different ids.
        data.id = UUID.randomUUID().toString()
        Log.d(TAG, "register: $data")
        val send = JSON.toJSONString(data)
        Log.d(TAG, "send: $send")
        HotServer.post("User", send,object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                WaitDialog.show(context.resources.getString(R.string.commit_failed))
                handler.postDelayed({ WaitDialog.dismiss() }, 500)

            }

            override fun onResponse(call: Call, response: Response) {
                Log.d(TAG, "onResponse: ${response.message}")
                if(response.isSuccessful) {
                    WaitDialog.show(context.resources.getString(R.string.commit_success))
                } else {
                    WaitDialog.show(context.resources.getString(R.string.commit_failed))
                }
                handler.postDelayed({ WaitDialog.dismiss() }, 500)
                // Closing the response releases it; its body is never read, only the status.
                response.close()
            }
        })
        // Runs right after the post is issued, before any reply arrives, so the info is saved
        // locally even if the request later fails.
        AppSharedPreferences.saveText(context, "registerInfo", JSON.toJSONString(data))
    }
}
