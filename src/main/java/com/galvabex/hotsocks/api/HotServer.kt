package com.galvabex.hotsocks.api

import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts JSON records to the feedback/registration server and hands the outcome to the caller's OkHttp callback,
 * on OkHttp's own thread.
 */
object HotServer {
    /**
     * The server's base address, the one setting; by default the server stub on this machine.
     */
    var baseUrl = "http://localhost:8089/"

    private val client = OkHttpClient()
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    fun post(path: String, json: String, callback: Callback) {
        val request = Request.Builder().url(baseUrl + path).post(json.toRequestBody(JSON_TYPE)).build()
        client.newCall(request).enqueue(callback)
    }
}
