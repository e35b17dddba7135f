/*
 * Keeps app settings in one private SharedPreferences file: the last app version code seen, the
 * chosen temperature unit, and any string under a key the caller gives. All members sit on the
 * companion, so callers pass a Context on each call and never hold an instance.
 */
package com.galvabex.hotsocks.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.galvabex.hotsocks.model.TemperatureUnit

class AppSharedPreferences {

    companion object {

        const val TAG = "AppSharedPreferences"
        private const val ASP_NAME = "APP"
        private const val KEY_VERSION_CODE = "versionCode"
        private const val KEY_TEMPERATURE_UNIT = "temperatureUnit"

        /**
         * Returns true when the installed version code differs from the stored one, and then
         * stores the current code, so only the first call for each version sees true. For example,
         * a fresh install of version 5 reads the default 0, returns true and saves 5; later calls
         * return false until an upgrade changes the code.
         */
        fun isFirstStart(context: Context): Boolean {
            val storageVersion = getStorageVersion(context)
            Log.d(
                TAG,
                "isFirstStart: ${getVersionCode(context)} && storageVersion  $storageVersion"
            )
            val ans = getVersionCode(context) != storageVersion
            if (ans) {
                saveStorageVersion(context)
            }
            return ans
        }

        /**
         * DevicesSelectDialog stores the picked device address in this file too.
         */
        fun getSharedPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(ASP_NAME, Context.MODE_PRIVATE)

        @Suppress("DEPRECATION")
        fun getVersionCode(context: Context): Long {
            val packageInfo = context
                .packageManager
                .getPackageInfo(context.packageName, 0)
            // API 28 and up exposes the 64-bit longVersionCode; older releases only have the int
            // versionCode, which is widened to Long.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else
                packageInfo.versionCode.toLong()
        }

        fun getStorageVersion(context: Context): Long {
            return getSharedPreferences(context).getLong(KEY_VERSION_CODE, 0)
        }

        fun saveStorageVersion(context: Context) {
            val versionCode = getVersionCode(context)
            Log.d(TAG, "saveStorageVersion: $versionCode")
            getSharedPreferences(context)
                .edit()
                .putLong(KEY_VERSION_CODE, versionCode)
                .apply()
        }

        fun saveTemperatureUnit(context: Context, unit: TemperatureUnit) {
            getSharedPreferences(context).edit().putInt(
                KEY_TEMPERATURE_UNIT,
                unit.value
            ).apply()
        }

        fun getTemperatureUnit(context: Context): TemperatureUnit =
            if (getSharedPreferences(context).getInt(KEY_TEMPERATURE_UNIT, 0) == 0) {
                TemperatureUnit.C
            } else {
                TemperatureUnit.F
            }

        /**
         * apply writes in the background, and the key shares this file with the version and unit
         * entries.
         */
        fun saveText(context: Context, key: String, value: String) {
            getSharedPreferences(context).edit().putString(
                key,
                value
            ).apply()
        }
    }
}
