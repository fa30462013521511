/*
 * Asks the backend for the newest app version and remembers, on the device, a version the agent
 * chose to skip.
 */
package com.dalnevan.kefu.core

import android.content.Context
import com.dalnevan.kefu.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 版本更新检查
object Updater {
    data class Info(val code: Int, val name: String, val notes: String, val url: String, val force: Boolean)

    val currentName: String get() = BuildConfig.VERSION_NAME

    /** 服务端版本号高于本机时返回新版本信息，否则 null；请求在 IO 线程执行。 */
    suspend fun check(): Info? = withContext(Dispatchers.IO) {
        val r = Api.appVersion()
        val code = r.optInt("code")
        if (code <= BuildConfig.VERSION_CODE) null
        else Info(code, r.optString("name"), r.optString("notes"), r.optString("url"), r.optBoolean("force"))
    }

    fun skippedCode(context: Context): Int = prefs(context).getInt("skipVersion", 0)

    fun skipVersion(context: Context, code: Int) { prefs(context).edit().putInt("skipVersion", code).apply() }

    private fun prefs(context: Context) = context.getSharedPreferences("kefu", Context.MODE_PRIVATE)
}
