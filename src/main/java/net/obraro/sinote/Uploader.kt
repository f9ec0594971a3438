package net.obraro.sinote

import android.content.Context
import android.webkit.CookieManager
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pending-upload queue. One audio part = one server upload; queued parts are
 * uploaded one after another. A 400/413/415/422 response rejects the part for
 * good.
 *
 * A drain keeps retrying with backoff as long as a job is pending; jobs are
 * dropped when done or definitively rejected. The queue is kept in shared
 * preferences, so it survives restarts and is resumed by the next drain.
 *
 * In device mode (jobs queued with device=true) nothing is uploaded: the
 * chunk is transcribed on the server (POST /api/transcribe), polled, and the
 * finished markdown is appended to the on-device vault.
 */
object Uploader {
    private const val PREFS = "sinote_uploads"
    private const val KEY = "pending"

    private val lock = Any()
    @Volatile
    private var running = false

    private class Rejected(msg: String) : Exception(msg)

    fun enqueue(ctx: Context, file: File, memoId: String, title: String = "") {
        synchronized(lock) {
            val arr = load(ctx)
            // Device mode is captured at enqueue time, so changing the setting later does not
            // affect jobs already queued.
            arr.put(
                JSONObject()
                    .put("file", file.absolutePath)
                    .put("memo", memoId)
                    .put("device", DevicePrefs.deviceMode(ctx))
                    // Only consulted when a deferred ("new") memo is created.
                    .put("title", title),
            )
            save(ctx, arr)
        }
        // drain is called outside the lock because it takes the lock itself.
        drain(ctx)
    }

    fun pending(ctx: Context): Int = synchronized(lock) { load(ctx).length() }

    /** Chunks of `memoId` still waiting in the queue. */
    fun pendingFor(ctx: Context, memoId: String): Int = synchronized(lock) {
        val arr = load(ctx)
        var n = 0
        for (i in 0 until arr.length()) {
            if (arr.getJSONObject(i).optString("memo") == memoId) n++
        }
        n
    }

    fun drain(ctx: Context) {
        // Only one drain thread runs at a time. A second call returns at once, and the running
        // loop still picks up jobs enqueued meanwhile because it reloads the queue head on every
        // pass.
        synchronized(lock) { if (running) return; running = true }
        Thread {
            var idle = false
            try {
                while (true) {
                    // The head of the queue is always the next job; the loop ends when the queue
                    // is empty. The flag is cleared in the same step, so a job enqueued after it
                    // starts a new drain.
                    val item = synchronized(lock) {
                        load(ctx).optJSONObject(0).also { if (it == null) { idle = true; running = false } }
                    } ?: break
                    val file = File(item.getString("file"))
                    var memo = item.getString("memo")
                    val devMode = item.optBoolean("device", false)
                    // Orphan: the file is gone and no transcription job is in
                    // flight for it → drop it. A job holder without its file is
                    // still polled to a definite result.
                    if (!file.isFile && item.optString("job").isEmpty()) { drop(ctx, item); continue }

                    // Retry this job with growing backoff until it has a
                    // definite result (uploaded / transcribed / rejected).
                    var ok = false; var backoff = 2000L
                    var rejectMsg: String? = null
                    // Six attempts, sleeping after each failure for 2, 4, 8, 16, 32 and then 60
                    // seconds, so up to 122 seconds before this drain gives up on the job.
                    for (attempt in 1..6) {
                        try {
                            // Deferred memo creation: the first chunk of a fresh
                            // recording creates the memo and learns its id here.
                            if (memo == "new") {
                                memo = newMemo(ctx, item, file, devMode)
                            }
                            if (devMode) {
                                transcribeForDevice(ctx, item, file, memo)
                            } else {
                                val part = upload(ctx, file, memo)
                                Recorder.emit(
                                    "uploaded",
                                    JSONObject().put("memo", memo).put("part_id", part),
                                )
                                file.delete()
                            }
                            ok = true; break
                        } catch (e: Rejected) {
                            rejectMsg = e.message ?: "rejected"; break
                        } catch (e: Exception) {
                            Recorder.setLastError(e.message ?: "upload failed")
                            Thread.sleep(backoff); backoff = minOf(backoff * 2, 60_000L)
                        }
                    }
                    when {
                        ok -> drop(ctx, item)
                        rejectMsg != null -> {
                            drop(ctx, item)
                            // A rejected part is never retried, so its file is removed as well.
                            file.delete()
                            Recorder.emit(
                                "failed",
                                JSONObject().put("memo", memo).put("error", rejectMsg),
                            )
                        }
                        else -> {
                            // Still offline / server not reachable — keep the
                            // job (and its file) for the next drain trigger.
                            Recorder.emit("upload_waiting", JSONObject().put("memo", memo))
                            // This leaves the whole drain, not just this job. Later jobs stay
                            // queued behind the head, so upload order is kept.
                            break
                        }
                    }
                }
            } finally {
                if (!idle) synchronized(lock) { running = false }
                // Only the transient states set during upload or transcription are reset; any
                // other state is left as it is.
                if (Recorder.state == "uploading" || Recorder.state == "transcribing") {
                    Recorder.state = "idle"
                }
            }
        }.start()
    }

    // --- Device mode: memo creation + transcription → on-device vault -------

    /**
     * Deferred memo creation: in cloud mode the memo is created on the server,
     * in device mode in the local vault. The new id is written to every queue
     * record of this file and to `item`.
     */
    private fun newMemo(
        ctx: Context,
        item: JSONObject,
        file: File,
        devMode: Boolean,
    ): String {
        // This matches a file name beginning with yyyyMMdd_HHmm, used only when no title was
        // queued.
        val m = Regex("""^(\d{4})(\d{2})(\d{2})_(\d{2})(\d{2})""").find(file.name)
        var title = item.optString("title")
        if (title.isEmpty() && m != null) {
            title = "Memo ${m.groupValues[1]}-${m.groupValues[2]}-${m.groupValues[3]} " +
                "${m.groupValues[4]}:${m.groupValues[5]}"
        }
        val memoId = if (devMode) {
            DeviceVault.create(ctx, title, "memo", "private").getString("id")
        } else {
            val c = open(ctx, "api/memos", "POST")
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use {
                it.write(JSONObject().put("title", title).toString().toByteArray())
            }
            val (code, body) = finish(c)
            // A failed memo creation throws a plain exception, so it is retried rather than
            // rejected.
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            JSONObject(body).getString("id")
        }
        // Store the new id at once so a retry, or a drain after restart, reuses this memo instead
        // of creating a second one.
        synchronized(lock) {
            val arr = load(ctx)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Queue records are identified by file path; every record with the same path is
                // updated together.
                if (o.getString("file") == item.getString("file")) o.put("memo", memoId)
            }
            save(ctx, arr)
        }
        item.put("memo", memoId)
        return memoId
    }

    private fun transcribeForDevice(ctx: Context, item: JSONObject, file: File, memo: String) {
        var job = item.optString("job")
        if (job.isEmpty()) {
            Recorder.state = "uploading"
            val marks = DeviceVault.marks(ctx, memo).toString()
            val resp = post(
                ctx, "api/transcribe", file,
                mapOf("marks" to marks, "link" to "assets/"),
            )
            job = JSONObject(resp).getString("job")
            // Persist the job id before waiting, so a later drain resumes
            // polling instead of posting the recording again.
            remember(ctx, item, job)
        }

        Recorder.state = "transcribing"
        Recorder.emit("transcribing", JSONObject().put("memo", memo))
        // Three hours is 10,800,000 ms of polling every 3 seconds.
        val deadline = System.currentTimeMillis() + 3 * 60 * 60 * 1000L
        while (System.currentTimeMillis() < deadline) {
            val (code, body) = request(ctx, "GET", "api/transcribe/$job")
            if (code == 404) {
                // The server no longer knows the job: transcribe once more.
                forget(ctx, item)
                // The job id is cleared before throwing, so the retry loop counts this as a failed
                // attempt and the next attempt posts the recording again.
                throw IllegalStateException("job gone on the server")
            }
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            val status = JSONObject(body)
            when (status.optString("status")) {
                // Whatever was transcribed is final.
                "ready", "cancelled" -> {
                    DeviceVault.appendRecording(ctx, memo, status, file)
                    // A failed DELETE is ignored because the result is already appended to the
                    // vault.
                    try { request(ctx, "DELETE", "api/transcribe/$job") } catch (_: Exception) {}
                    Recorder.emit("transcribed", JSONObject().put("memo", memo))
                    return
                }
                "failed" -> {
                    // The recording is still appended, with a failure note
                    // as its markdown.
                    val dead = status.put(
                        "markdown",
                        "_⚠ ${status.optString("error", "transcription failed")}_",
                    )
                    DeviceVault.appendRecording(ctx, memo, dead, file)
                    try { request(ctx, "DELETE", "api/transcribe/$job") } catch (_: Exception) {}
                    Recorder.emit(
                        "failed",
                        JSONObject().put("memo", memo).put("error", status.optString("error")),
                    )
                    return
                }
            }
            Thread.sleep(3000)
        }
        throw IllegalStateException("transcription takes too long")
    }

    private fun remember(ctx: Context, item: JSONObject, job: String) = synchronized(lock) {
        val arr = load(ctx)
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.getString("file") == item.getString("file")) o.put("job", job)
        }
        save(ctx, arr)
        item.put("job", job)
    }

    private fun forget(ctx: Context, item: JSONObject) = synchronized(lock) {
        val arr = load(ctx)
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            if (o.getString("file") == item.getString("file")) o.remove("job")
        }
        save(ctx, arr)
        item.remove("job")
    }

    // --- HTTP (cookie session taken from the WebView CookieManager) --------

    private fun open(ctx: Context, path: String, method: String): HttpURLConnection {
        val base = DevicePrefs.server(ctx)
        val c = URL("$base$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 20_000
        // The long read timeout allows for slow server responses after a large upload.
        c.readTimeout = 600_000
        // No Cookie header is sent when the WebView holds no cookie for the server.
        CookieManager.getInstance().getCookie(base)?.let { c.setRequestProperty("Cookie", it) }
        return c
    }

    private fun finish(c: HttpURLConnection): Pair<Int, String> {
        val code = c.responseCode
        // The error stream can be null, in which case the body is an empty string.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val body = stream?.bufferedReader()?.readText() ?: ""
        c.disconnect()
        return code to body
    }

    private fun request(ctx: Context, method: String, path: String): Pair<Int, String> =
        finish(open(ctx, path, method))

    /** Streaming multipart POST (no full chunk buffered in RAM) → body text. */
    private fun post(
        ctx: Context,
        path: String,
        file: File,
        fields: Map<String, String>,
    ): String {
        // A random boundary makes a collision with bytes inside the audio file unlikely.
        val boundary = "----sinote" + UUID.randomUUID().toString().replace("-", "")
        val c = open(ctx, path, "POST")
        c.doOutput = true
        // Chunked mode sends the body as it is written, so the connection need not buffer it to
        // compute a Content-Length.
        c.setChunkedStreamingMode(256 * 1024)
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        DataOutputStream(c.outputStream).use { out ->
            for ((name, value) in fields) {
                out.writeBytes("--$boundary\r\n")
                out.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                out.write(value.toByteArray())
                out.writeBytes("\r\n")
            }
            out.writeBytes("--$boundary\r\n")
            out.writeBytes(
                "Content-Disposition: form-data; name=\"file\"; " +
                    "filename=\"${file.name}\"\r\n",
            )
            out.writeBytes("Content-Type: ${mimeOf(file)}\r\n\r\n")
            FileInputStream(file).use { it.copyTo(out, 256 * 1024) }
            out.writeBytes("\r\n--$boundary--\r\n")
        }
        val (code, body) = finish(c)
        // These codes throw Rejected, which ends the retry loop and drops the job. The server's
        // "detail" text is used as the message when the body is JSON with that field.
        if (code in setOf(400, 413, 415, 422)) {
            val detail = try { JSONObject(body).optString("detail") } catch (_: Exception) { "" }
            throw Rejected(detail.ifEmpty { "HTTP $code" })
        }
        // Any other non-2xx is retryable and carries the body in its message.
        if (code !in 200..299) throw IllegalStateException("HTTP $code $body")
        return body
    }

    private fun mimeOf(f: File): String =
        when (f.extension.lowercase()) {
            "mp3" -> "audio/mpeg"; "aac" -> "audio/aac"; "mp4" -> "video/mp4"
            "opus" -> "audio/opus"; "ogg" -> "audio/ogg"; "wav" -> "audio/wav"
            "webm" -> "audio/webm"; else -> "audio/mp4"
        }

    private fun upload(ctx: Context, file: File, memoId: String): String {
        val resp = post(ctx, "api/memos/$memoId/upload", file, emptyMap())
        // This yields an empty string when the response has no part_id.
        return JSONObject(resp).optString("part_id")
    }

    // --- Persistence ---------------------------------------------------------

    private fun load(ctx: Context): JSONArray =
        JSONArray(
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"),
        )

    private fun save(ctx: Context, a: JSONArray) {
        // apply() updates the in-memory preferences at once, so the next load sees the change even
        // though the disk write is asynchronous.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, a.toString()).apply()
    }

    private fun drop(ctx: Context, item: JSONObject) {
        synchronized(lock) {
            val arr = load(ctx)
            val out = JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Every record sharing this path is removed, not only the first.
                if (o.getString("file") != item.getString("file")) out.put(o)
            }
            save(ctx, out)
        }
    }
}
