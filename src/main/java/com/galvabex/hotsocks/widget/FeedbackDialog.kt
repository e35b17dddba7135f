/*
 * Shows a bottom dialog that collects feedback fields, builds a FeedbackModel from them,
 * serializes it to JSON with fastjson and sends it through HotServer.post. The post button is
 * wired in onCreate, which also binds every field, so onClick depends on onCreate having run.
 * onClick closes the dialog and hands the JSON to postData. postData shows a wait dialog, switches
 * its text to a success or failure message when the callback fires, and clears it one second later
 * through a main-looper handler.
 */
package com.galvabex.hotsocks.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.alibaba.fastjson.JSON
import com.galvabex.hotsocks.R
import com.galvabex.hotsocks.api.HotServer
import com.galvabex.hotsocks.model.FeedbackModel
import com.kongzue.dialogx.dialogs.WaitDialog

import java.io.IOException
import java.util.UUID

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FeedbackDialog(context: Context) : BaseBottomDialog(context), View.OnClickListener {
    /**
     * Bound to the main looper, so the delayed WaitDialog.dismiss runs on the UI thread whichever
     * thread delivers the OkHttp callback.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    private lateinit var feedbackUserName: EditText
    private lateinit var feedbackSex: EditText
    private lateinit var feedbackPhone: EditText
    private lateinit var feedbackEmailAddress: EditText
    private lateinit var feedbackContent: EditText

    private lateinit var buyLink: EditText

    override fun onCreate() {
        super.onCreate()
        setContentView(R.layout.dialog_feedback)
        feedbackUserName = findViewById(R.id.feedback_user_name)
        feedbackSex = findViewById(R.id.feedback_sex)
        feedbackPhone = findViewById(R.id.feedback_phone_num)
        feedbackEmailAddress = findViewById(R.id.feedback_email_address)
        feedbackContent = findViewById(R.id.feedback_content)
        buyLink = findViewById(R.id.buy_address)
        findViewById<View>(R.id.feedback_post).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Email is the only required field; the other fields may be empty strings and are still
        // sent. An empty email shows a long toast and returns before any model is built.
        if (TextUtils.isEmpty(feedbackEmailAddress.text.toString())) {
            Toast.makeText(
                context,
                context.resources.getString(R.string.email_empty_tost),
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val feedbackModel = FeedbackModel().apply {
            feedbackContent = this@FeedbackDialog.feedbackContent.text.toString()
            emailAddress = this@FeedbackDialog.feedbackEmailAddress.text.toString()
            userName = this@FeedbackDialog.feedbackUserName.text.toString()
            phoneNum = this@FeedbackDialog.feedbackPhone.text.toString()
            deviceId = "00021111"
            sex = this@FeedbackDialog.feedbackSex.text.toString()
            // A fresh random UUID is made on each click, so two posts of the same text get
            // different ids.
            id = UUID.randomUUID().toString()
            // userId reuses the email address just set on the model.
            userId = emailAddress
            buyLink = this@FeedbackDialog.buyLink.text.toString()
        }
        val json: String = JSON.toJSONString(feedbackModel)
        Log.d(TAG, "send: $json")
        // The form's text is already copied into the JSON above, so the dialog can close before
        // posting; the request outcome then shows only through WaitDialog.
        dismiss()
        postData(json)
    }

    private fun postData(msg: String) {
        WaitDialog.show("post...")
        HotServer.post("FeedBack",msg,object :Callback{
            override fun onFailure(call: Call, e: IOException) {
                WaitDialog.show(context.resources.getString(R.string.commit_failed))
                handler.postDelayed({ WaitDialog.dismiss() }, 1000)
            }

            override fun onResponse(call: Call, response: Response) {
                Log.d(TAG, "onResponse: $response")
                Log.d(TAG, "result: ${response.body}")
                // isSuccessful is true only for HTTP codes 200–299; any other code, such as 404,
                // shows the same failure text as a network error.
                if (response.isSuccessful){
                    WaitDialog.show(context.resources.getString(R.string.commit_success))
                }else{
                    WaitDialog.show(context.resources.getString(R.string.commit_failed))
                }
                handler.postDelayed({ WaitDialog.dismiss() }, 1000)
                // The body is only logged as an object above, never read; closing the response
                // releases it.
                response.close()
            }

        })
    }

    companion object {
        const val TAG = "FeedbackDialog"
    }
}
