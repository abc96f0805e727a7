package com.zalbetro.tv

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** 更新包的下载（带进度、逐个候选地址、sha256 校验）与通过 PackageInstaller 安装。 */
object ApkInstaller {
    @Volatile var lastError: String = ""
        private set

    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    fun permissionIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    fun apkFile(context: Context): File = File(File(context.filesDir, "update").apply { mkdirs() }, "update.apk")

    private fun sha256(file: File): String = MessageDigest.getInstance("SHA-256").let { digest ->
        file.inputStream().use { input -> val buffer = ByteArray(64 * 1024); while (true) { val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) } }
        digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** A downloaded package that still matches the cached offer, and is at least that version code when one is given. */
    fun alreadyDownloaded(context: Context, versionCode: Int): Boolean {
        val file = apkFile(context)
        if (!file.isFile || file.length() == 0L) return false
        val expected = Updater.cachedInfo(context)?.sha256.orEmpty()
        if (expected.isNotEmpty() && !expected.equals(sha256(file), true)) return false
        if (versionCode <= 0) return true
        val info = context.packageManager.getPackageArchiveInfo(file.path, 0) ?: return false
        return info.longVersionCode >= versionCode
    }

    /** Tries each download address in turn; a package whose sha256 differs from the offer is refused. */
    fun download(context: Context, url: String, sha256: String, onSource: (String) -> Unit, onPercent: (Int) -> Unit): File? {
        val target = apkFile(context)
        val partial = File(target.path + ".part")
        lastError = ""
        for ((tag, candidate) in Updater.downloadCandidates(context, url)) {
            val source = tag.ifEmpty { "直连" }
            onSource(source)
            try {
                val connection = URL(candidate).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 15_000
                    connection.readTimeout = 30_000
                    val code = connection.responseCode
                    if (code !in 200..299) throw IllegalStateException("下载地址返回 HTTP $code")
                    val total = connection.contentLengthLong
                    var done = 0L
                    var shown = -2
                    connection.inputStream.use { input ->
                        partial.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                val percent = if (total > 0) (done * 100 / total).toInt() else -1
                                if (percent != shown) { shown = percent; onPercent(percent) }
                            }
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                if (sha256.isNotEmpty() && !sha256.equals(sha256(partial), true)) {
                    partial.delete()
                    throw IllegalStateException("安装包校验失败（sha256 不一致）")
                }
                target.delete()
                if (!partial.renameTo(target)) throw IllegalStateException("无法保存安装包")
                Prefs.setUpdateLastSource(context, source)
                onPercent(100)
                return target
            } catch (error: Exception) {
                lastError = error.message ?: error.javaClass.simpleName
                Diag.warn("Install", "download from $source failed: $lastError")
            }
        }
        return null
    }

    /** Hands the package to PackageInstaller; its result reaches UpdateInstallReceiver. */
    fun install(context: Context, file: File): Boolean = try {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, file.length()).use { output ->
                file.inputStream().use { it.copyTo(output) }
                session.fsync(output)
            }
            val result = Intent("com.zalbetro.tv.INSTALL_RESULT").setPackage(context.packageName)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            session.commit(PendingIntent.getBroadcast(context, id, result, flags).intentSender)
        }
        GateService.allowInstallPage()
        Diag.info("Install", "install session $id committed")
        true
    } catch (error: Exception) {
        lastError = "系统没有接受这次安装：${error.message ?: error.javaClass.simpleName}"
        Diag.error("Install", "install failed", error)
        false
    }

    /** Opens the offered package's address for the system to download and install. */
    fun fallbackToView(context: Context): Boolean = try {
        val url = Updater.cachedInfo(context)?.url?.takeIf { it.isNotEmpty() } ?: Pgyer.pageUrl
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (error: Exception) {
        lastError = "无法打开下载页"
        false
    }
}
