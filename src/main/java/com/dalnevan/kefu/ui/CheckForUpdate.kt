/*
 * Reports a manual update check through state the caller owns; checkingUpdate ends false on every
 * path, including exceptions.
 */
package com.dalnevan.kefu.ui

import com.dalnevan.kefu.core.Updater

/**
 * 手动检查更新：有新版本时写入 [updateInfo]，已是最新或失败时写入 [toastMsg] 提示；
 * finally 复位 [checkingUpdate]。
 */
internal suspend fun checkUpdate(toastMsg: (String) -> Unit, updateInfo: (Updater.Info?) -> Unit, checkingUpdate: (Boolean) -> Unit) {
    try {
        // Assigning inside let yields Unit, so run executes only when check returns null, meaning
        // no newer version.
        Updater.check()?.let { updateInfo(it) } ?: run { toastMsg("已是最新版本 v${Updater.currentName}") }
    } catch (e: Exception) {
        // Only a null message gets the default text; an empty one is shown as is.
        toastMsg(e.message ?: "检查更新失败")
    } finally {
        checkingUpdate(false)
    }
}
