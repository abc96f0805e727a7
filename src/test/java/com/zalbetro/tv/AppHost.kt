package com.zalbetro.tv

import android.app.Activity
import android.app.AppOpsManager
import android.app.QueuedWork
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The start command's host (not a test: surefire does not pick it up). Launches the app as the
 * launcher does, plays the system's part for started activities and services, keeps the main
 * looper running in real time for -Dminutes (server on -Dport), prints the screen when it changes, and takes
 * type/click/key/broadcast/bridge/front/back/stop/crash/shot/quit lines from standard input.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    private val app get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<String, Service>()
    private var shown = ""
    private var background = false
    private var speech: TextToSpeech? = null
    private var front = ""
    /** Activities started over another app: when they finish, that app is in front again. */
    private val overOther = HashSet<ActivityController<out Activity>>()
    private var script: String? = null
    /** The device's storage between runs (-Dstate=DIR), so that a run can be the next start. */
    private val state = System.getProperty("state")?.takeIf { it.isNotBlank() }?.let(::File)

    @Test
    fun run() {
        state?.takeIf { it.isDirectory }?.copyRecursively(File(app.applicationInfo.dataDir), overwrite = true)
        val input = LinkedBlockingQueue<String>()
        Thread { generateSequence(::readLine).forEach(input::put) }.apply { isDaemon = true }.start()
        // The host's system: the user allowed installs from this app and its microphone, and the speech engine speaks Chinese and English.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        listOf("zh-CN", "en-US").forEach { ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.forLanguageTag(it)) }
        System.getProperty("port")?.takeIf { it.isNotBlank() }?.let { Prefs.setLocalPort(app, it.toInt()) }
        println("local server ${Prefs.localBase(app)}  device token ${AdminAuth.deviceToken}")
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(ComponentName(app, "com.zalbetro.tv.Launcher")))
        val end = System.currentTimeMillis() + (System.getProperty("minutes", "10").toDouble() * 60_000).toLong()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            system()
            print()
            val line = input.poll() ?: continue
            if (line == "quit") break
            runCatching { command(line) }.onFailure { println("! ${it.message}") }
        }
        state?.let { QueuedWork.waitToFinish(); it.deleteRecursively(); File(app.applicationInfo.dataDir).copyRecursively(it) }
    }

    private fun top(): Activity? = stack.lastOrNull()?.get()

    /** What the system would do: start requested activities and services, drop finished activities. */
    private fun system() {
        while (true) launch(shadowOf(app).nextStartedActivity ?: break)
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            if (name !in services) {
                services[name] = Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create().get()
                println("-- service ${name.substringAfterLast('.')} started (${intent.getStringExtra("reason").orEmpty()})")
            }
            services[name]?.onStartCommand(intent, 0, 1)
        }
        // The system's speech engine: it starts at once and says what it is given.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { tts ->
            if (tts !== speech) { speech = tts; shadowOf(tts).onInitListener?.onInit(TextToSpeech.SUCCESS) }
            shadowOf(tts).lastSpokenText?.let { println("-- speech: $it"); shadowOf(tts).clearLastSpokenText() }
        }
        stack.forEach { controller -> if (controller.get().isFinishing) runCatching { controller.pause().stop().destroy() } }
        val finished = stack.filter { it.get().isFinishing || it.get().isDestroyed }
        stack.removeAll(finished)
        if (finished.any(overOther::contains)) background = true
        else if (finished.isNotEmpty()) top()?.let { stack.last().restart().resume() }
    }

    private fun launch(intent: Intent) {
        val over = background
        background = false
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: return println("! no activity for $intent")
        val name = info.targetActivity ?: info.name
        top()?.takeIf { !it.isFinishing }?.let { stack.last().pause().stop() }
        stack.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup())
        if (over) overOther.add(stack.last())
    }

    private fun visible(): List<View> = top()?.let { all(it.window.decorView).filter { v -> v.isShown } }.orEmpty()

    /** Windows that the app added over other apps: the gate and the countdown. */
    private fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
    private fun gateWeb(): WebView? = windows().filterIsInstance<WebView>().firstOrNull()

    private fun overlays(): List<String> = windows().mapNotNull {
        when (it) { is WebView -> "[overlay web ${it.url}]"; is TextView -> "[overlay] ${it.text}"; else -> null }
    }

    private fun print() {
        val activity = top() ?: return
        val lines = (if (background) emptyList() else visible()).mapNotNull {
            when (it) {
                is WebView -> "[web ${it.url}]"
                is EditText -> "[field ${it.hint}${if (it.isFocused) ", focused" else ""}] ${it.text}"
                is TextView -> it.text.toString().takeIf(String::isNotBlank)
                else -> null
            }
        }
        val screen = (if (background) "== (another app in front: $front)" else "== ${activity.javaClass.simpleName}") + "\n" +
            (lines + overlays() + listOfNotNull("[media paused]".takeIf { MediaPause.active })).joinToString("\n") { "  $it" }
        if (screen != shown) { shown = screen; println(screen) }
        // What the app hands the gate's page (the host's WebView runs no script).
        val last = gateWeb()?.let { shadowOf(it).lastEvaluatedJavascript }
        if (last != script) { script = last; last?.takeIf { it.contains("SOTV_") }?.let { println("-- gate page: $it") } }
    }

    private fun command(line: String) {
        val verb = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "")
        val activity = top() ?: return
        when (verb) {
            "type" -> visible().filterIsInstance<EditText>().let { fields -> fields.firstOrNull { it.isFocused } ?: fields.first() }.setText(arg)
            "click" -> {
                val view = visible().filterIsInstance<TextView>().first { it.text.toString() == arg || it.hint?.toString() == arg }
                if (view is EditText) view.requestFocus()
                else generateSequence(view as View) { it.parent as? View }.first { it.isClickable }.performClick()
            }
            "key" -> {
                val code = KeyEvent.keyCodeFromString(arg)
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "shot" -> {
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File(arg).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("saved $arg")
            }
            "broadcast" -> app.sendBroadcast(Intent(arg).setPackage(app.packageName))
            "bridge" -> {
                // Plays the page's part: calls SOTVNative on the gate overlay or the screen's WebView.
                val web = gateWeb()
                    ?: visible().filterIsInstance<WebView>().first()
                val bridge = shadowOf(web).getJavascriptInterface("SOTVNative")
                val args = arg.substringAfter(' ', "").split('|').filter { arg.contains(' ') }
                val method = bridge.javaClass.methods.first { it.name == arg.substringBefore(' ') && it.parameterCount == args.size }
                val values = method.parameterTypes.zip(args).map { (type, value) -> if (type == Boolean::class.java) value.toBoolean() else value }
                println("-- bridge ${method.name} -> ${method.invoke(bridge, *values.toTypedArray())}")
            }
            "front" -> {
                // Another app comes to the front: ours goes to the background and Foreground sees the other one.
                shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
                if (!background) stack.last().pause().stop()
                background = true; front = arg
                Foreground.update(arg, "$arg.Main")
            }
            // An uncaught error on one of the app's threads, as a crash would be.
            "crash" -> arg.ifEmpty { "crash" }.let { text -> Thread { error(text) }.apply { start(); join() }; println("-- crashed: $text") }
            "stop" -> { services.values.forEach { it.onDestroy() }; services.clear(); println("-- services stopped") }
            "back" -> { if (background) stack.last().restart().resume(); background = false }
            else -> println("! commands: type TEXT, click TEXT, key KEYCODE_NAME, broadcast ACTION, bridge METHOD ARG|ARG, front PACKAGE, back, stop, crash [TEXT], shot FILE, quit")
        }
    }
}
