/*
 * Turns image data-URLs into files named by the SHA-256 hex of their decoded bytes and hands back
 * short references made of PREFIX plus that file name. It can also turn those references back into
 * bytes or data-URLs. normalizeImageRef screens incoming values and sends data-URLs to
 * saveDataUrl, which writes the bytes through a temp file. readMedia and toDataUrl reverse that,
 * and inlineQuestionMedia applies toDataUrl to one question object. collectMediaNamesFromJson
 * fills a set that pruneUnreferenced then uses to decide which stored files to keep.
 */
package com.zalbetro.tv

import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// 磁盘图片仓库：把 base64 data-URL 落盘成文件，只返回一个
// `/api/media/{sha256}.{ext}` 的短引用；读回时可再按需还原成 data-URL。
//
// 全部为无状态工具函数，所有 IO 均在调用方线程执行。
internal object MediaStore {
    const val PREFIX = "/api/media/"

    // 仅识别本应用自己落盘的文件名（sha256 + 受支持扩展名），拒绝一切路径穿越。
    private val NAME_PATTERN = Regex("^[0-9a-f]{64}\\.(webp|jpg|png|gif)$")
    /**
     * Scans raw JSON text, where a serializer may escape slashes as "\/", so each separator
     * accepts either form; group 1 is the bare file name.
     */
    private val JSON_REF_PATTERN = Regex("(?:/|\\\\/)api(?:/|\\\\/)media(?:/|\\\\/)([0-9a-f]{64}\\.(?:webp|jpg|png|gif))")

    fun isValidName(name: String): Boolean = NAME_PATTERN.matches(name)

    fun isMediaPath(value: String): Boolean {
        // Surrounding spaces are tolerated here, so callers that cut the name out must trim first,
        // as toDataUrl does.
        val v = value.trim()
        return v.startsWith(PREFIX) && NAME_PATTERN.matches(v.substring(PREFIX.length))
    }

    // Base64 解码：优先用 android.util.Base64；非法数据抛 IllegalArgumentException，
    // 其他异常或返回 null 时去掉空白后回退到 java.util.Base64。
    internal fun decodeBase64(raw: String): ByteArray {
        val clean = raw.trim()
        if (clean.isEmpty()) throw IllegalArgumentException("图片数据为空")
        try {
            val decoded: ByteArray? = Base64.decode(clean, Base64.DEFAULT)
            if (decoded != null) return decoded
        } catch (t: IllegalArgumentException) {
            throw t
        } catch (t: Throwable) {
            // 回退到 java.util.Base64
        }
        // The java.util basic decoder rejects any character outside the Base64 alphabet, so spaces
        // and line breaks are stripped before this fallback.
        val cleaned = buildString(clean.length) { for (c in clean) if (!c.isWhitespace()) append(c) }
        return java.util.Base64.getDecoder().decode(cleaned)
    }

    internal fun encodeBase64(bytes: ByteArray): String = try {
        Base64.encodeToString(bytes, Base64.NO_WRAP)
    } catch (t: Throwable) {
        java.util.Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * 把 data:image/...;base64,<本地 base64> 落成磁盘文件。
     * 返回短引用 `/api/media/{sha256}.{ext}`；nameNorm 由 sha256 派生，保证同图同名（去重）。
     * 仅接受 data-URL；外链（http/https）与已是短引用的请由调用方直接放行。
     */
    fun saveDataUrl(dir: File, dataUrl: String, maxDecodedBytes: Int = 2_000_000): String {
        val trimmed = dataUrl.trim()
        val header = ";base64,"
        val markerIndex = trimmed.indexOf(header, ignoreCase = true)
        // "data:image/" is 11 characters, so a marker at index 11 or earlier means an empty
        // subtype; "data:image/;base64,..." is rejected this way.
        if (!trimmed.startsWith("data:image/", ignoreCase = true) || markerIndex <= 11) {
            throw IllegalArgumentException("图片格式不受支持")
        }
        // Everything between the prefix and the marker counts as the subtype, so
        // "data:image/png;x=1;base64,..." yields "png;x=1" and is rejected below, while "JPEG"
        // becomes jpg.
        val mime = trimmed.substring("data:image/".length, markerIndex).lowercase(Locale.US)
        val ext = when (mime) {
            "png" -> "png"
            "jpg", "jpeg" -> "jpg"
            "webp" -> "webp"
            "gif" -> "gif"
            else -> throw IllegalArgumentException("不支持的图片格式：$mime")
        }
        val base64 = trimmed.substring(markerIndex + header.length)
        val bytes = decodeBase64(base64)
        // The limit is checked on decoded bytes, not on the Base64 text.
        if (bytes.isEmpty() || bytes.size > maxDecodedBytes) {
            throw IllegalArgumentException("图片大小超出限制")
        }
        // Each byte becomes two lowercase hex digits, giving the 64 characters NAME_PATTERN
        // requires, so saved files pass readMedia and survive pruning when referenced.
        val nameNorm = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(Locale.US, it) }
        val name = "$nameNorm.$ext"
        // The repeated exists() check accepts a directory created by someone else between the
        // first check and mkdirs().
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
            throw IllegalStateException("无法创建媒体目录")
        }
        val file = File(dir, name)
        // 已存在同名文件（同内容）且大小一致则直接复用，避免重复写盘。
        if (!file.exists() || file.length() != bytes.size.toLong()) {
            // Writing under a unique temp name and renaming keeps a half-written file off the
            // final name on the normal path, and concurrent saves of the same image never share a
            // temp file.
            val tmp = File(dir, "$name.${UUID.randomUUID()}.tmp")
            try {
                FileOutputStream(tmp).use { stream ->
                    stream.write(bytes)
                    try {
                        stream.fd.sync()
                    } catch (ignored: Exception) {
                    }
                }
                if (!tmp.renameTo(file)) {
                    // rename 失败：若目标已是正确内容则直接用它，否则删掉目标后重试
                    if (!file.exists() || file.length() != bytes.size.toLong()) {
                        file.delete()
                        if (!tmp.renameTo(file)) {
                            // 仍无法 rename 时改为拷贝
                            tmp.copyTo(file, overwrite = true)
                        }
                    }
                }
            } finally {
                // After a successful rename the temp file is gone, so this only removes it after a
                // copy or an exception.
                if (tmp.exists()) tmp.delete()
            }
        }
        return PREFIX + name
    }

    /**
     * 空输入返回空串；短引用与不超长的 http/https 外链原样返回；
     * data-URL 保存成功则返回媒体短引用；其他输入抛 IllegalArgumentException。
     */
    fun normalizeImageRef(
        dir: File,
        raw: String,
        maxDataUrlLen: Int = 900_000,
        maxDecodedBytes: Int = 650_000,
        label: String = "配图"
    ): String {
        val url = raw.trim()
        if (url.isEmpty() || isMediaPath(url)) return url
        // An http(s) link longer than 2048 characters falls through to the final throw.
        if (url.startsWith("https://") || url.startsWith("http://")) {
            if (url.length <= 2048) return url
        }
        // Only IllegalArgumentException is turned into the labelled message; an
        // IllegalStateException from directory creation and IO errors from writing propagate
        // unchanged.
        if (url.startsWith("data:image/", ignoreCase = true) && url.length <= maxDataUrlLen) {
            return try {
                saveDataUrl(dir, url, maxDecodedBytes)
            } catch (_: IllegalArgumentException) {
                throw IllegalArgumentException("${label}地址无效")
            }
        }
        throw IllegalArgumentException("${label}地址无效")
    }

    /**
     * 读媒体文件，返回 (bytes, mimeType)；文件名非法或不存在返回 null。
     * 显式校验 canonical 路径必须落在媒体目录内，防穿越。
     */
    fun readMedia(dir: File, name: String): Pair<ByteArray, String>? {
        // Checking the pattern first rules out separators and "..", so File(dir, name) can only
        // name a direct child.
        if (!NAME_PATTERN.matches(name)) return null
        val file = File(dir, name)
        if (!file.isFile) return null
        val dirCanon = try {
            dir.canonicalFile
        } catch (_: Exception) {
            return null
        }
        val fileCanon = try {
            file.canonicalFile
        } catch (_: Exception) {
            return null
        }
        // Comparing canonical paths also rejects a link inside dir that resolves to a file
        // elsewhere.
        if (fileCanon.parentFile != dirCanon) return null
        val ext = name.substringAfterLast('.')
        val mime = when (ext) {
            "png" -> "image/png"
            "jpg" -> "image/jpeg"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            else -> return null
        }
        val bytes = try {
            fileCanon.readBytes()
        } catch (_: Exception) {
            return null
        }
        return bytes to mime
    }

    /** 把图片短引用还原成 data-URL；不是短引用则原样返回，读取失败返回空串。 */
    fun toDataUrl(dir: File, ref: String): String {
        val r = ref.trim()
        // A non-reference is returned untrimmed, exactly as passed.
        if (!isMediaPath(r)) return ref
        val name = r.substring(PREFIX.length)
        // A missing or unreadable file yields an empty string rather than an exception.
        val (bytes, mime) = readMedia(dir, name) ?: return ""
        return "data:$mime;base64," + encodeBase64(bytes)
    }

    /**
     * 返回一道题 JSON 的副本，其中 image、images、optionImages 里的短引用均还原为 data-URL。
     */
    fun inlineQuestionMedia(dir: File, item: JSONObject): JSONObject {
        // Round-tripping through text gives a deep copy, so the caller's object is never modified.
        val copy = JSONObject(item.toString())
        val image = copy.optString("image")
        if (image.isNotEmpty()) copy.put("image", toDataUrl(dir, image))
        val images = copy.optJSONArray("images")
        if (images != null) {
            val out = JSONArray()
            for (i in 0 until images.length()) {
                val u = images.optString(i)
                // Empty and unreadable entries are dropped, so positions can shift: ["", missing
                // ref, good ref] becomes a one-item array.
                if (u.isEmpty()) continue
                val inlined = toDataUrl(dir, u)
                if (inlined.isNotEmpty()) out.put(inlined)
            }
            copy.put("images", out)
            // image 为空时用 images 的第一项补上
            if (copy.optString("image").isEmpty() && out.length() > 0) {
                copy.put("image", out.getString(0))
            }
        }
        val option = copy.optJSONArray("optionImages")
        if (option != null) {
            val out = JSONArray()
            for (i in 0 until option.length()) {
                val u = option.optString(i)
                // Unlike images, positions are kept: empty stays empty and an unreadable ref
                // becomes "", so entry i still belongs to option i.
                out.put(if (u.isEmpty()) "" else toDataUrl(dir, u))
            }
            copy.put("optionImages", out)
        }
        return copy
    }

    /** 收集 JSON 文本中所有媒体引用的文件名。 */
    fun collectMediaNamesFromJson(raw: String, out: MutableSet<String>) {
        if (raw.isEmpty()) return
        // Any reference contains "media", so text without it skips the regex scan.
        if (!raw.contains("media")) return
        // Names are added to the caller's set, letting several JSON strings be gathered before one
        // prune.
        JSON_REF_PATTERN.findAll(raw).forEach { out.add(it.groupValues[1]) }
    }

    /** 删除媒体目录中未被引用的媒体文件，并清理超过 5 分钟的 .tmp；返回删除的媒体文件数。 */
    fun pruneUnreferenced(dir: File, referenced: Set<String>): Int {
        if (!dir.exists()) return 0
        // listFiles() returns null on an IO error, which is treated as nothing to prune.
        val files = dir.listFiles() ?: return 0
        val now = System.currentTimeMillis()
        var deleted = 0
        files.forEach { file ->
            if (!file.isFile) return@forEach
            val name = file.name
            // Only names matching the pattern can be deleted as unreferenced; other files are left
            // alone unless they are old temp files.
            if (NAME_PATTERN.matches(name)) {
                if (name !in referenced && file.delete()) deleted++
            } else if (name.endsWith(".tmp") && (now - file.lastModified()) > 300_000L) {
                file.delete()
            }
        }
        return deleted
    }
}
