/*
 * Keeps media paused while one or more screens hold a pause, and puts the music stream back
 * afterwards. The first pause records volume and mute state, sends a MEDIA_PAUSE key and requests
 * audio focus; later pause calls only add owners. Repeated enforce calls resend pause keys and, if
 * playback continues, persist the original state to SharedPreferences before muting. When the last
 * owner is released, restore reads that record to unmute, reset volume and clear it; recover runs
 * restore when no owner is active, so a mute persisted by an earlier process can be undone. The
 * mutating entry points are synchronized on the object.
 */
package com.zalbetro.tv

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import java.util.concurrent.CopyOnWriteArraySet

object MediaPause {
  /**
   * Captured by the first pause; enforce copies them into prefs before muting.
   */
  private var originalVolume = 0
  private var originalMuted = false
  /**
   * True only when music was audible at pause (volume above zero and not muted); otherwise enforce
   * never mutes.
   */
  private var canMute = false
  /**
   * Set once enforce has muted in this process; restore decides from the persisted media_muted
   * flag instead.
   */
  private var muted = false
  private var muteWrites = 0
  /**
   * Whether audio focus was granted, so release abandons focus only when it holds it.
   */
  private var holding = false
  // 本轮已发送 MEDIA_PAUSE 的次数
  private var pauseKeysSent = 0
  /**
   * elapsedRealtime of the last deferred-restore warning, used for rate limiting.
   */
  private var lastRestoreWarnAt = 0L
  // 多屏各自持门：只要还有 owner，release 就不恢复音量
  private val owners = CopyOnWriteArraySet<Context>()
  // 当前有屏幕持有暂停
  val active: Boolean get() = owners.isNotEmpty()
  val ownerCount: Int get() = owners.size
  @Volatile var lastPauseAt = 0L
    private set
  @Volatile var lastPauseHadAudio = false
    private set
  @Volatile var lastReleaseAt = 0L
    private set
  /**
   * elapsedRealtime of the last pause key or pause start; enforce waits 3 s after it.
   */
  private var lastKey = 0L
  // 焦点变化无需处理
  private val listener = AudioManager.OnAudioFocusChangeListener { }

  private fun audio(context: Context) = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
  private fun prefs(context: Context) = context.getSharedPreferences("sotv", Context.MODE_PRIVATE)
  /**
   * A down/up pair with the same timestamps forms one press, dispatched through AudioManager to
   * the current media session.
   */
  private fun sendPause(audio: AudioManager) {
    val now = SystemClock.uptimeMillis()
    audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0))
    audio.dispatchMediaKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0))
    lastKey = SystemClock.elapsedRealtime()
  }
  private fun setMuted(audio: AudioManager, mute: Boolean) {
    // Before API 23 a volume of zero counts as muted; a read error counts as unmuted.
    val cur = try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) audio.isStreamMute(AudioManager.STREAM_MUSIC) else audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 } catch (_: Exception) { false }
    if (cur == mute) return
    muteWrites++ // 没变化不写入也不计数
    Diag.info("Audio", "mute write $mute (#$muteWrites)")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
      if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0)
    else audio.setStreamMute(AudioManager.STREAM_MUSIC, mute)
  }

  val levelMuted: Boolean get() = muted
  val writeCount: Int get() = muteWrites

  @Synchronized
  fun pause(context: Context) {
    // A context already holding the pause is not counted twice.
    if (owners.contains(context)) return
    val audio = audio(context) ?: return
    // 第二屏起只入场，不重发脉冲
    if (active) { owners.add(context); Diag.info("Audio", "add owner (${owners.size}), already active"); return }
    // 接管前先恢复上次遗留的静音，避免把自己拍的静音记成原始状态
    recover(context)
    try {
      originalVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
      originalMuted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) audio.isStreamMute(AudioManager.STREAM_MUSIC) else originalVolume == 0
      // E.g. volume 7 and unmuted gives true; volume 0 gives false, so an already silent stream is
      // never muted.
      canMute = originalVolume > 0 && !originalMuted
      pauseKeysSent = 0
      lastKey = SystemClock.elapsedRealtime(); lastPauseAt = lastKey; owners.add(context)
      lastPauseHadAudio = audio.isMusicActive
      Diag.info("Audio", "pause start volume=$originalVolume muted=$originalMuted canMute=$canMute api=${Build.VERSION.SDK_INT} music=${audio.isMusicActive} owners=${owners.size}")
      // Sending one pause key here leaves one retry before muting.
      if (audio.isMusicActive) { sendPause(audio); pauseKeysSent = 1 }
      // The request result is stored so release only abandons a granted focus.
      holding = audio.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    } catch (error: Exception) {
      Log.w("ZalbeTro", "Pause media failed", error)
    }
  }
  // 播放器无视暂停键时：先补发最多两次 MEDIA_PAUSE，仍在播放且可静音则记录原状态后静音音乐流。
  @Synchronized
  fun enforce(context: Context) {
    // With no owners there is nothing to enforce.
    if (!active) return
    val audio = audio(context) ?: return
    try {
      // Stops as soon as playback is no longer active.
      if (!audio.isMusicActive) return
      if (muted) {
        val currentlyUnmuted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) !audio.isStreamMute(AudioManager.STREAM_MUSIC) else audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0
        if (currentlyUnmuted) {
          val p = prefs(context); val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
          // 静音期间用户调过音量：记下用户音量后重新静音
          if (!p.getBoolean("media_user_touched", false) || p.getInt("media_user_volume", -1) != current)
            p.edit().putBoolean("media_user_touched", true).putInt("media_user_volume", current).apply()
          setMuted(audio, true)
        }
        return
      }
      // Pause keys and muting are spaced at least 3 s after lastKey.
      if (SystemClock.elapsedRealtime() - lastKey < 3000) return
      // 原本就无声或已静音：只补两次 MEDIA_PAUSE，不做静音
      if (!canMute) {
        if (pauseKeysSent < 2) { sendPause(audio); pauseKeysSent++ }
        return
      }
      // Muting happens on the first enforce after two pause keys; e.g. key at pause (1), key at +3
      // s (2), mute at +6 s or later. If music was silent at pause, enforce sends both keys.
      if (pauseKeysSent < 2) { sendPause(audio); pauseKeysSent++; return }
      // 落盘失败时本轮放弃静音，不能留下没记录的真静音
      if (!prefs(context).edit().putBoolean("media_muted", true)
          .putInt("media_original_volume", originalVolume)
          .putBoolean("media_original_muted", originalMuted)
          .putBoolean("media_user_touched", false).putInt("media_user_volume", 0)
          .putInt("media_restore_attempts", 0).commit()) return
      muted = true
      setMuted(audio, true)
      Diag.warn("Audio", "enforce: player ignored pause, muted music stream (original volume=$originalVolume, originally muted=$originalMuted)")
    } catch (error: Exception) { Log.w("ZalbeTro", "Enforce pause failed", error) }
  }

  /**
   * Returns true when no record remains; false when audio is unavailable, a retry is deferred or
   * an exception occurs. It works only from the persisted record, so it also handles a mute from
   * an earlier process.
   */
  private fun restore(context: Context): Boolean {
    val p = prefs(context)
    if (!p.getBoolean("media_muted", false)) { muted = false; return true }
    val audio = audio(context) ?: return false
    try {
      val wasMuted = p.getBoolean("media_original_muted", false)
      val originalVolume = p.getInt("media_original_volume", 0)
      // Originally muted means muted with zero volume; saved muted=true with volume 5 is still
      // unmuted here.
      val originallyMuted = wasMuted && originalVolume <= 0
      val userTouched = p.getBoolean("media_user_touched", false)
      val userVolume = p.getInt("media_user_volume", 0)
      val currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
      // Volume is put back only when audio was originally on, the user did not adjust it while
      // muted, and it now reads zero; e.g. saved 6, current 0 sets 6, capped at the stream
      // maximum.
      val priorVolumeZeroed = !originallyMuted && !userTouched && originalVolume > 0 && currentVolume <= 0
      if (priorVolumeZeroed) {
        // 音量被归零：还原保存的音量。
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume.coerceIn(0, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0)
      }
      // An originally silent stream is left muted and the record is simply cleared.
      if (!originallyMuted) {
        setMuted(audio, false)
        // 再显式解除系统静音。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) try { audio.setStreamMute(AudioManager.STREAM_MUSIC, false) } catch (_: Exception) {}
        val restoredVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // The user's volume wins only if positive and the read-back is zero or the saved original;
        // e.g. saved 6, user 3, read-back 6 sets 3, but a read-back of 8 is kept.
        if (userTouched && userVolume > 0 && restoredVolume != userVolume &&
            (restoredVolume <= 0 || restoredVolume == originalVolume)
        ) audio.setStreamVolume(AudioManager.STREAM_MUSIC, userVolume.coerceIn(0, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0)
        val finalVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val stillMuted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) try { audio.isStreamMute(AudioManager.STREAM_MUSIC) } catch (_: Exception) { false } else false
        if ((priorVolumeZeroed && finalVolume <= 0) || stillMuted) {
          // 回读仍未恢复时保留恢复记录，留给后续重试，最多 10 次。
          val attempts = p.getInt("media_restore_attempts", 0) + 1
          // Calls 1 to 9 keep the record for retry; the tenth falls through, warns and clears it.
          if (attempts < 10) {
            p.edit().putInt("media_restore_attempts", attempts).apply()
            // 限频：30 秒内只记一次
            val now = SystemClock.elapsedRealtime()
            if (now - lastRestoreWarnAt > 30_000) {
              lastRestoreWarnAt = now
              Diag.warn("Audio", "restore deferred: volume=$finalVolume stillMuted=$stillMuted (saved=$originalVolume try=$attempts)")
            }
            return false
          }
          // 超过重试上限：留痕后放弃并清除记录
          Diag.warn("Audio", "restore gave up after $attempts tries (saved=$originalVolume volume=$finalVolume stillMuted=$stillMuted)")
        }
      }
      // Clearing every media_ key with commit ends this round; enforce writes a fresh record next
      // time.
      p.edit().remove("media_muted").remove("media_original_volume").remove("media_original_muted")
        .remove("media_user_touched").remove("media_user_volume").remove("media_restore_attempts").commit()
      muted = false
      Diag.info("Audio", "restored volume=$originalVolume wasMuted=$wasMuted originallyMuted=$originallyMuted touched=$userTouched userVolume=$userVolume holding=$holding")
      return true
    } catch (error: Exception) { Log.w("ZalbeTro", "Restore media volume failed", error); Diag.error("Audio", "restore failed", error) }
    return false
  }

  // 强制清空 owners 并释放暂停。
  @Synchronized
  fun releaseAll(context: Context) { owners.clear(); release(context) }

  @Synchronized
  fun recover(context: Context) {
    // Skipped while any owner is active so an ongoing pause is not undone.
    if (active) return
    restore(context)
  }

  @Synchronized
  fun release(context: Context) {
    // Works even if this context was not an owner: restore still runs once no owner remains.
    val removed = owners.remove(context)
    if (active) return
    lastReleaseAt = SystemClock.elapsedRealtime()
    if (removed) Diag.info("Audio", "release owner, active=false muted=$muted")
    // A failed restore leaves the record in place for a later recover or release to retry.
    if (restore(context)) muted = false
    // Focus and the pause-key count are reset whether or not restore succeeded.
    try { if (holding) audio(context)?.abandonAudioFocus(listener) } catch (error: Exception) { Log.w("ZalbeTro", "Release audio focus failed", error) }
    holding = false
    pauseKeysSent = 0
  }
}
