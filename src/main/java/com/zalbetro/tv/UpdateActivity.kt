/*
 * Shows an update prompt built from a JSON "payload" intent extra (latest and current version,
 * notes, download URL, force flag, sha256) and lets the user either download and install the new
 * APK or open a manual download page. onCreate builds the whole layout in code and wires the main
 * button to startUpdate. startUpdate does one of three things: it sends the user to the
 * install-permission screen, downloads on a background thread and then installs, or installs a
 * file that was already downloaded. onResume brings the button and status text back in line with
 * state kept in Prefs and with the current install permission, because the user returns here from
 * settings or from the system installer. When force is set, the dismiss button is left out and
 * Back does nothing.
 */
package com.zalbetro.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

class UpdateActivity : Activity() {
    /**
     * Assigned late in onCreate and written by the manual-download handler, startUpdate and
     * onResume; onResume checks isInitialized before using it.
     */
    private lateinit var status: TextView
    /**
     * Kept as a field only so onResume can relabel and re-enable the main button.
     */
    private var goButton: TextView? = null
    private var force = false
    /**
     * Passed to ApkInstaller.download along with the URL.
     */
    private var sha256 = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        immersive()
        // A missing extra becomes "{}" and malformed JSON falls back to an empty object, so every
        // opt call below returns its default; an empty url then disables the main button.
        val data = try { JSONObject(intent.getStringExtra("payload") ?: "{}") } catch (_: Exception) { JSONObject() }
        val latest = data.optString("latest", "")
        val current = data.optString("current", Updater.currentVersion(this))
        // Blank lines and any line containing "[force]" in any case are dropped, so
        // "Fixes\n[FORCE]\n\nNew quiz" becomes "Fixes\nNew quiz".
        val notes = data.optString("notes", "").lineSequence()
            .filter { !it.contains("[force]", true) && it.isNotBlank() }
            .joinToString("\n")
        val url = data.optString("url", "")
        force = data.optBoolean("force", false)
        sha256 = data.optString("sha256", "")

        val p = TvUi.palette(this)
        // Chooses TV or phone sizing for padding, fonts and button heights; on TV the content
        // column is also capped at 720dp.
        val tv = DeviceBridge.isTv(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(if (tv) 32 else 20), dp(if (tv) 44 else 28), dp(if (tv) 32 else 20), dp(30))
        }
        root.addView(TvUi.text(this, if (tv) "题了个题 · TV" else "题了个题", 14f, p.text3))
        root.addView(TvUi.text(this, "发现新版本", 15f, p.text2).apply { setPadding(0, dp(18), 0, 0) })
        root.addView(TvUi.text(this, "v$latest", if (tv) 46f else 38f, p.text, true).apply { setPadding(0, dp(2), 0, 0) })
        root.addView(TvUi.text(this, "当前 v$current${if (force) " · 需要更新后才能继续" else ""}", 14f, p.text3)
            .apply { setPadding(0, dp(6), 0, dp(22)) })

        // The notes panel appears only if text survives the filter; its scroll area has a fixed
        // height (200dp on TV, 150dp otherwise), so long notes scroll instead of pushing the
        // buttons off screen.
        if (notes.isNotEmpty()) {
            root.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(22), dp(18), dp(22), dp(18))
                background = solid(p.surface, 20)
                addView(TvUi.text(context, "更新内容", 12f, p.text3))
                addView(ScrollView(context).apply {
                    addView(TvUi.text(context, notes, if (tv) 17f else 15f, p.text).apply {
                        setLineSpacing(dp(7).toFloat(), 1.12f)
                        setPadding(0, dp(8), 0, 0)
                    })
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(if (tv) 200 else 150)))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(10); bottomMargin = dp(24) })
        }

        // Stays hidden until a download starts; max 100 matches the clamp applied to percents in
        // startUpdate.
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100; progressTintList = ColorStateList.valueOf(p.text)
            progressBackgroundTintList = ColorStateList.valueOf(p.surface2); visibility = View.GONE
        }
        root.addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(5)).apply { bottomMargin = dp(14) })

        val actions = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Declared lateinit so the click lambda can refer to the button that the same expression
        // creates.
        lateinit var go: Button
        go = TvUi.button(this, if (ApkInstaller.alreadyDownloaded(this, 0)) "开始安装" else "立即更新", true) {
            startUpdate(url, go, progress)
        }
        go.textSize = if (tv) 21f else 18f
        goButton = go
        actions.addView(go, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(if (tv) 62 else 54)))

        val secondary = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Under force there is no dismiss button, and the manual-download button below drops its
        // left margin to fill the row.
        if (!force) {
            secondary.addView(TvUi.button(this, "以后再说") { finish() },
                LinearLayout.LayoutParams(0, dp(if (tv) 52 else 48), 1f))
        }
        secondary.addView(TvUi.button(this, "手动下载") {
            // If no activity can open the page, the status line shows the URL so it can be typed
            // on another device.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Pgyer.pageUrl))) }
            catch (e: Exception) {
                status.text = "这台设备没有可用浏览器，请用手机或电脑访问 ${Pgyer.pageUrl}"
                Diag.error("Update", "cannot open manual download page", e)
            }
        }, LinearLayout.LayoutParams(0, dp(if (tv) 52 else 48), 1f).apply { leftMargin = if (force) 0 else dp(12) })
        actions.addView(secondary, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(12) })
        root.addView(actions, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        status = TvUi.text(this, "下载后覆盖安装，题库和设置不会丢", 12f, p.text3).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(14), 0, 0)
        }
        root.addView(status)

        setContentView(ScrollView(this).apply {
            isFillViewport = true; setBackgroundColor(p.bg)
            addView(root, FrameLayout.LayoutParams(if (tv) dp(720) else LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_HORIZONTAL })
        })
        // startUpdate returns at once for a disabled button, so without a URL neither a click nor
        // the auto start does anything.
        if (url.isEmpty()) go.isEnabled = false
        go.requestFocus()
        // Posting defers the auto start until onCreate has returned and the view tree is attached.
        if (intent.getBooleanExtra("auto", false) && url.isNotEmpty()) go.post { startUpdate(url, go, progress) }
    }

    override fun onResume() {
        super.onResume()
        if (!this::status.isInitialized) return
        // A stored install error takes priority over the permission check and re-enables the
        // button so the user can retry, unless a retry is already running.
        val error = Prefs.updateInstallError(this)
        if (error.isNotEmpty() && !Prefs.updateInProgress(this)) {
            status.text = "$error。可以点「立即更新」再试一次，或用「手动下载」装。"
            goButton?.isEnabled = true
            goButton?.text = "重试安装"
        } else if (!ApkInstaller.canInstall(this)) {
            goButton?.text = "去允许安装应用"
            status.text = "这套电视系统默认禁止应用自己安装更新，需要先允许「题了个题」安装应用"
        } else if (goButton?.text?.toString() == "去允许安装应用") {
            goButton?.text = if (ApkInstaller.alreadyDownloaded(this, 0)) "开始安装" else "立即更新"
            status.text = "下载后覆盖安装，题库和设置不会丢"
        }
    }

    private fun label(text: String, size: Float, color: Int, bottom: Int, gravity: Int = Gravity.CENTER_HORIZONTAL): TextView {
        return TextView(this).apply {
            this.text = text; setTextColor(color); textSize = size; this.gravity = gravity
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(bottom) }
        }
    }

    /**
     * Checks run in order: disabled button, empty URL, missing install permission, then
     * download-and-install or a direct install of the existing file.
     */
    private fun startUpdate(url: String, button: TextView, bar: ProgressBar? = null) {
        // The button is disabled while a download runs, so a second click or the auto start cannot
        // begin another download.
        if (!button.isEnabled) return
        if (url.isEmpty()) { button.text = "没有下载地址"; return }
        if (!ApkInstaller.canInstall(this)) {
            status.text = "先允许「题了个题」安装应用，允许后返回这里再点一次"
            try { startActivity(ApkInstaller.permissionIntent(this)) }
            catch (e: Exception) {
                status.text = "这台电视找不到「安装未知应用」设置页，请到 设置 → 应用 里允许「题了个题」安装应用"
                Diag.warn("Install", "cannot open unknown-sources settings: ${e.javaClass.simpleName}")
            }
            return
        }
        val apk = ApkInstaller.apkFile(this)
        if (!ApkInstaller.alreadyDownloaded(this, 0)) {
            // Marks the update as running so onResume does not replace the progress UI with a
            // stored install error.
            Prefs.setUpdateInProgress(this, true)
            button.isEnabled = false
            button.text = "下载中 0%"
            bar?.visibility = View.VISIBLE
            Thread {
                // The first callback reports which download source was chosen. In the percent
                // callback a negative value means progress is unknown; for example 42.7 becomes
                // 42, showing 42% and moving the bar to 42, and 100 or more switches to the
                // installing label.
                val file = ApkInstaller.download(this, url, sha256, { source -> runOnUiThread {
                    status.text = "下载线路：$source"
                } }) { percent -> runOnUiThread {
                    val p = percent.toInt()
                    button.text = when {
                        p < 0 -> "下载中…"
                        p < 100 -> "下载中 $p%"
                        else -> "正在安装…"
                    }
                    if (p >= 0) bar?.progress = p.coerceIn(0, 100)
                } }
                runOnUiThread {
                    // download returning null or install returning false both lead to the same
                    // retry state, with lastError shown when it is non-empty.
                    if (file == null || !ApkInstaller.install(this, file)) {
                        button.isEnabled = true
                        button.text = "下载失败，重试"
                        status.text = ApkInstaller.lastError.ifEmpty { "下载失败，请检查网络" } + "。也可以点「手动下载」到蒲公英安装。"
                        bar?.visibility = View.GONE
                    } else button.text = "正在安装…"
                    button.requestFocus()
                }
            }.apply { isDaemon = true }.start()
            return
        }
        // File already present: the install is attempted right away and the button stays enabled,
        // so a refused install can be retried.
        Prefs.setUpdateInProgress(this, true)
        if (!ApkInstaller.install(this, apk)) {
            button.text = "安装失败，重试"
            status.text = ApkInstaller.lastError.ifEmpty { "系统没有接受这次安装" }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (!force) finish() }
    /**
     * Hides the status and navigation bars; the sticky flag lets them reappear only briefly after
     * a swipe.
     */
    private fun immersive() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
    /**
     * Truncates toward zero, for example dp(22) at density 2.75 gives 60 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * A filled rounded rectangle, used as the notes panel background.
     */
    private fun solid(color: Int, r: Int): Drawable = GradientDrawable().apply { setColor(color); cornerRadius = dp(r).toFloat() }
    private fun gradient(a: Int, b: Int, r: Int): Drawable = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
        intArrayOf(a, b)).apply { cornerRadius = dp(r).toFloat() }
}
