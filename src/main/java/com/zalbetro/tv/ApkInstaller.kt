package com.zalbetro.tv

import android.content.Context
import android.content.Intent
import java.io.File

/** 更新包的下载、校验与安装。 */
object ApkInstaller {
    @Volatile var lastError: String = ""
        private set

    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()
    fun permissionIntent(context: Context): Intent = TODO()
    fun apkFile(context: Context): File = TODO()
    fun alreadyDownloaded(context: Context, versionCode: Int): Boolean = false
    fun download(context: Context, url: String, sha256: String, onSource: (String) -> Unit, onPercent: (Double) -> Unit): File? = TODO()
    fun install(context: Context, file: File): Boolean = TODO()
    fun fallbackToView(context: Context): Boolean = TODO()
}
