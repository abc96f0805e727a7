/*
 * Collects one answer for the request named by the "requestId" extra, as typed text (with system
 * handwriting on newer devices), voice, or finger-drawn ink. The answer is handed to
 * AnswerInput.complete as a JSON object when the user confirms. If the screen is destroyed outside
 * a configuration change without confirming, the request is completed with null instead. Voice
 * uses VoiceCapture.Session when SpeechReader yields a key and falls back to the system recognizer
 * otherwise. The capture and voicePending state keep onStop from closing the screen while
 * recognition is still running. Password mode hides voice and ink and accepts typed input only.
 */
package com.zalbetro.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.text.InputType
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import org.json.JSONObject

class AnswerInputActivity : Activity() {

    private lateinit var text: EditText
    private lateinit var ink: InkView
    private lateinit var status: TextView
    private lateinit var voiceButton: Button
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The session in progress; while non-null, onStop leaves the screen open, and its result and
     * error callbacks reset it to null.
     */
    private var capture: VoiceCapture.Session? = null
    /**
     * True from launching the system recognizer (request code 42) until onActivityResult for that
     * code or a failed launch.
     */
    private var voicePending = false
    /**
     * Set before complete is called, so onDestroy does not complete the same request a second time
     * with null.
     */
    private var delivered = false

    /**
     * Read from the intent on each access; it drives the title, hint, input type, whether voice
     * and ink are shown, and the early return in voice().
     */
    private val passwordMode: Boolean get() = intent.getBooleanExtra("passwordMode", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = dp(20)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, dp(24), padding, dp(24))
            setBackgroundColor(TvUi.background(this@AnswerInputActivity))
        }
        val titleView = TvUi.text(
            this,
            if (passwordMode) "家长验证" else "填写答案",
            26f,
            bold = true
        )
        titleView.paint.isFakeBoldText = true
        content.addView(titleView)
        val promptText = intent.getStringExtra("prompt").orEmpty()
        if (promptText.isNotBlank()) {
            content.addView(TextView(this).apply {
                // A 250-character prompt shows its first 200 characters plus "…", and is further
                // capped at three lines.
                text = if (promptText.length > 200) promptText.take(200) + "…" else promptText
                textSize = 15f
                setTextColor(TvUi.muted(context))
                maxLines = 3
                setPadding(0, dp(8), 0, 0)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        text = EditText(this).apply {
            hint = if (passwordMode) "输入家长管理密码" else "键盘、输入法手写，或语音转文字"
            minLines = if (passwordMode) 1 else 3
            TvUi.field(this)
            inputType = if (passwordMode) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            }
            if (!passwordMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // 开启系统手写模式：在输入框上直接手写，由输入法识别成文字
                isAutoHandwritingEnabled = true
            }
            // A draft saved in instance state wins over the intent's draft, so typing survives
            // recreation.
            setText(savedInstanceState?.getString("draft") ?: intent.getStringExtra("draft").orEmpty())
        }
        content.addView(text, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(14)
        })

        status = TextView(this).apply {
            setTextColor(TvUi.palette(context).warn)
            textSize = 14f
            setPadding(0, dp(8), 0, dp(4))
        }
        content.addView(status)

        // Built even in password mode, where it is never added to the layout; hasInk stays false
        // and snapshot returns null, so the use button still works.
        ink = InkView(this)
        if (!passwordMode) {
            // voiceButton is only initialised here, which is safe because voice() returns before
            // touching it in password mode.
            voiceButton = TvUi.button(this, "语音输入") { voice() }
            content.addView(LinearLayout(this).apply {
                addView(voiceButton, LinearLayout.LayoutParams(0, dp(48), 1f))
                addView(TvUi.button(this@AnswerInputActivity, "清空手写") { ink.clear() }, LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                    leftMargin = dp(10)
                })
            })
            content.addView(TvUi.text(this, "手写作答（含公式、图形）", 15f, TvUi.muted(this)).apply {
                setPadding(0, dp(18), 0, dp(8))
            })
            content.addView(ink, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(300)))
        }

        // Declared first so the click lambda can disable the very button it belongs to.
        lateinit var useButton: Button
        useButton = TvUi.button(this, if (passwordMode) "验证解锁" else "使用此答案", primary = true) {
            val typed = text.text.isNotBlank()
            // Either text or ink is enough, so an answer can be submitted with empty text and a
            // drawing.
            if (!typed && !ink.hasInk) {
                status.text = if (passwordMode) "请输入家长管理密码" else "请先填写或手写答案"
                return@button
            }
            val answer = text.text.toString()
            // Taken on the main thread because it reads the view's size and path; the worker
            // thread then owns the bitmap.
            val bitmap = ink.snapshot()
            // Stays disabled from here on, so a second press cannot start another encoding.
            useButton.isEnabled = false
            // 在后台线程把手写图编码成 PNG 数据 URL
            Thread {
                val image = bitmap?.let {
                    val out = ByteArrayOutputStream()
                    it.compress(Bitmap.CompressFormat.PNG, 100, out)
                    it.recycle()
                    "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                }.orEmpty()
                // "drawing" is a PNG data URL, or an empty string when there was no ink.
                val result = JSONObject().put("text", answer).put("drawing", image)
                runOnUiThread {
                    // Cancelled while encoding: onDestroy settles the request with null instead.
                    if (isFinishing) return@runOnUiThread
                    delivered = true
                    AnswerInput.complete(intent.getStringExtra("requestId").orEmpty(), result)
                    finish()
                }
            }.start()
        }
        content.addView(useButton, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(18) })
        content.addView(TvUi.button(this, "取消") { finish() }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(10) })
        setContentView(ScrollView(this).apply { isFillViewport = true; setBackgroundColor(TvUi.background(context)); addView(content) })
        // Auto-starts voice only on a fresh launch, not when the activity is recreated.
        if (intent.getBooleanExtra("voice", false) && savedInstanceState == null) voice()
    }

    private fun voice() {
        if (passwordMode) return // 家长验证只接受键盘输入
        // Any failure to read a key is treated as having no key.
        val key = try { SpeechReader.recognizeKey(DeviceRuntime.store) } catch (_: Exception) { "" }
        if (key.isEmpty()) { systemVoice(); return } // 没有识别密钥时走系统识别
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 11 is matched in onRequestPermissionsResult, which calls voice() again
            // once permission is granted.
            requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 11)
            return
        }
        capture?.let {
            // A second press on a recording session stops it and leaves the result to the session
            // callbacks.
            if (it.active) { it.stop(); voiceButton.text = "正在识别…"; status.text = ""; return }
            // A finished session whose callback has not run yet is dropped for the new one.
            it.cancel()
        }
        // The callbacks handle state changes, the recognised text and an error message; both the
        // result and error callbacks clear capture so onStop may close the screen again.
        val session = VoiceCapture.Session(
            key,
            { state ->
                voiceButton.text = if (state == "recording") "停止并识别" else "正在识别…"
                status.text = if (state == "recording") "正在录音，说完再按一次" else "正在识别…"
            },
            { value ->
                capture = null
                voiceButton.text = "语音输入"
                status.text = ""
                text.setText(value)
                text.setSelection(text.text.length)
            },
            { message -> capture = null; voiceButton.text = "语音输入"; status.text = message }
        )
        // If start fails there is no usable microphone, so the system recognizer takes over.
        if (!session.start()) {
            voiceButton.text = "语音输入"
            status.text = "没有可用的麦克风，改用系统语音识别"
            systemVoice()
            return
        }
        // Stored only after a successful start.
        capture = session
    }

    private fun systemVoice() {
        try {
            // 标记等待中，onStop 见此标记不 finish，结果由 onActivityResult 回填
            voicePending = true
            // Request code 42 is matched in onActivityResult.
            startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, intent.getStringExtra("language") ?: "zh-CN")
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                .putExtra(RecognizerIntent.EXTRA_PROMPT, "请说出答案"), 42)
            // 识别服务不回结果时兜底结束挂起
            handler.postDelayed(voiceTimeout, 120000L)
        } catch (_: Exception) {
            voicePending = false
            status.text = "此设备没有语音识别服务，可使用输入法的语音按钮"
        }
    }

    // 系统语音识别最多挂 2 分钟不回结果则兜底结束挂起
    private val voiceTimeout = Runnable {
        // Closes the screen only if the recognizer is still pending after two minutes and this
        // window lacks focus.
        if (voicePending && !hasWindowFocus()) finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 11) return
        // An empty result array, as when the dialog is dismissed, counts as a denial.
        if (grantResults.firstOrNull() != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            status.text = "没有麦克风权限，改用系统语音识别"
            systemVoice()
        } else voice()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result for code 42, including a cancel, ends the pending state and removes the
        // timeout.
        if (requestCode == 42) {
            voicePending = false
            handler.removeCallbacks(voiceTimeout)
        }
        if (requestCode == 42 && resultCode == RESULT_OK) {
            // Only the first candidate is used, and it replaces the whole text rather than being
            // appended.
            data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { spoken ->
                text.setText(spoken)
                text.setSelection(text.text.length)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("draft", text.text.toString())
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        // 系统识别挂起或正在录音时不结束本页
        if (!voicePending && capture == null && !isChangingConfigurations && !isFinishing) finish()
    }

    override fun onDestroy() {
        // Ends any session and the timeout before the request is completed.
        capture?.cancel(); capture = null
        handler.removeCallbacks(voiceTimeout)
        // 未经「使用此答案」离开时以空结果结算挂起请求
        if (!delivered && !isChangingConfigurations) {
            AnswerInput.complete(intent.getStringExtra("requestId").orEmpty(), null)
        }
        super.onDestroy()
    }

    /**
     * With density 2.0, dp(20) gives 40 px; fractions are truncated.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    // 手写板：记录触点路径，导出宽度不超过 1600px 的位图
    class InkView(context: Context) : View(context) {
        private val path = Path()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            // Stroke width is 3 dp, and snapshot scales it together with the path.
            strokeWidth = 3f * context.resources.displayMetrics.density
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        var hasInk = false
            private set

        init { setBackgroundColor(Color.WHITE) }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            canvas.drawPath(path, paint)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Stops the enclosing ScrollView from taking vertical drags, so strokes draw instead
            // of scrolling the page.
            parent.requestDisallowInterceptTouchEvent(true)
            when (event.actionMasked) {
                // The 0.1 px segment, drawn with a round cap, makes a single tap leave a visible
                // dot.
                MotionEvent.ACTION_DOWN -> { path.moveTo(event.x, event.y); path.lineTo(event.x + 0.1f, event.y + 0.1f); hasInk = true }
                MotionEvent.ACTION_MOVE -> {
                    // Adds the batched intermediate points first, so fast strokes keep their shape
                    // instead of becoming straight chords.
                    for (index in 0 until event.historySize) path.lineTo(event.getHistoricalX(index), event.getHistoricalY(index))
                    path.lineTo(event.x, event.y)
                }
                MotionEvent.ACTION_UP -> { path.lineTo(event.x, event.y); performClick() }
            }
            invalidate()
            return true
        }

        override fun performClick(): Boolean { super.performClick(); return true }

        // Resetting hasInk makes the use button treat the board as empty again.
        fun clear() { path.reset(); hasInk = false; invalidate() }

        fun snapshot(): Bitmap? {
            if (!hasInk || width <= 0 || height <= 0) return null
            // Caps the output at 1600 px wide; a 2000×600 view gives scale 0.8 and a 1600×480
            // bitmap, while a 1000 px view stays at scale 1.
            val scale = minOf(1f, 1600f / width)
            val bitmap = Bitmap.createBitmap((width * scale).toInt(), (height * scale).toInt(), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Fills with white, since a new ARGB_8888 bitmap starts transparent.
            canvas.drawColor(Color.WHITE)
            // Scaling the canvas lets the path recorded in view coordinates land in the smaller
            // bitmap unchanged.
            canvas.scale(scale, scale)
            canvas.drawPath(path, paint)
            return bitmap
        }
    }
}
