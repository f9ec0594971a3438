/*
 * Stores memos on the device as one folder per memo, holding JSON metadata, a markdown note,
 * photos, transcripts and optional audio. It covers creating and editing memos, adding photos and
 * recorded parts, line search, zip export, copying into a user-chosen document folder, and
 * passphrase-encrypted backup and restore. Most public methods are @Synchronized on the object,
 * while export, backup and restore take that lock only around their vault reads or writes. create,
 * rename, saveNote, addMedia and appendRecording each finish with saveMeta, which stamps
 * updated_at, and then mirrorLater. Photos enter media[] with a placed flag, which saveNote and
 * appendRecording set to true; marks lists the photos still unplaced.
 */
package net.obraro.sinote

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.documentfile.provider.DocumentFile

import java.io.ByteArrayInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray
import org.json.JSONObject

/**
 * DeviceVault.kt -- the phone's local memo store. One memo = one folder
 * under filesDir/vault/<id>/ with:
 *   memo.json  -- metadata (id, title, kind, scope, created_at, updated_at,
 *                 parts[], media[{name,captured_at,caption,placed}])
 *   note.md    -- the markdown note
 *   audio/..   -- the parts' audio files (kept only when keepAudio is set)
 *   assets/..  -- photos under sanitized filenames (assets/IMG_2001.jpg)
 *   transcripts/recording-<n>.json -- the local parts' transcript json
 */
object DeviceVault {
    /**
     * Matches 32 lowercase hex characters, the form create produces by stripping the dashes from a
     * random UUID; dir, backup and mirrorAll use it to recognise memo folders.
     */
    private val ID = Regex("^[0-9a-f]{32}$")
    /**
     * Fixed-width, zone-less, second-precision stamps, so comparing the strings orders them by
     * time; list sorting and restore merging rely on that.
     */
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
    /**
     * The file suffix decides whether line() writes an image embed or a plain link.
     */
    private val PICTURE = Regex("\\.(jpe?g|png|webp|gif|heic)$", RegexOption.IGNORE_CASE)

    /**
     * Created on every call, so listings never see a missing vault folder.
     */
    private fun root(ctx: Context): File = File(ctx.filesDir, "vault").apply { mkdirs() }
    /**
     * Returns null for any id not of the ID form; callers that use !! on it have already had meta
     * succeed for the same id.
     */
    private fun dir(ctx: Context, id: String): File? =
        if (ID.matches(id)) File(root(ctx), id) else null

    /**
     * SimpleDateFormat keeps mutable state, so calls from several threads are serialised on the
     * formatter.
     */
    private fun now(): String = synchronized(iso) { iso.format(Date()) }

    /**
     * Null when the id is malformed or memo.json is absent; public methods treat that null as "no
     * such memo".
     */
    private fun meta(ctx: Context, id: String): JSONObject? {
        val f = dir(ctx, id)?.let { File(it, "memo.json") }
        return if (f?.isFile == true) JSONObject(f.readText()) else null
    }

    /**
     * Setting updated_at on every save gives restore the value it compares to pick the newer copy.
     */
    private fun saveMeta(ctx: Context, m: JSONObject) {
        m.put("updated_at", now())
        File(dir(ctx, m.getString("id"))!!, "memo.json").writeText(m.toString())
    }

    /**
     * The !! throws for a malformed id, so callers reach this only after meta has returned a value
     * for the same id.
     */
    private fun noteFile(ctx: Context, id: String) = File(dir(ctx, id)!!, "note.md")

    // ---- read/manage ----

    @Synchronized
    fun list(ctx: Context): JSONArray {
        // Folders without a readable memo.json drop out through mapNotNull; newest memos come
        // first because created_at strings sort by time.
        val out = JSONArray()
        root(ctx).listFiles().orEmpty()
            .mapNotNull { meta(ctx, it.name) }
            .sortedByDescending { it.optString("created_at") }
            .forEach { m ->
                // busy: the uploader still has pending work for this memo
                val busy = Uploader.pendingFor(ctx, m.getString("id")) > 0
                // A summary only: parts is reduced to a count, and busy is the text "transcribing"
                // or an empty string.
                out.put(JSONObject()
                    .put("id", m.getString("id"))
                    .put("title", m.optString("title"))
                    .put("kind", m.optString("kind", "memo"))
                    .put("scope", m.optString("scope", "private"))
                    .put("created_at", m.optString("created_at"))
                    .put("parts", m.optJSONArray("parts")?.length() ?: 0)
                    .put("busy", if (busy) "transcribing" else ""))
            }
        return out
    }

    @Synchronized
    fun get(ctx: Context, id: String): JSONObject? {
        val m = meta(ctx, id) ?: return null
        // Copied through its JSON text, with the note added under "note", or an empty string when
        // note.md is missing.
        val out = JSONObject(m.toString())
        val note = noteFile(ctx, id)
        out.put("note", if (note.isFile) note.readText() else "")
        return out
    }

    @Synchronized
    fun create(ctx: Context, title: String, kind: String, scope: String): JSONObject {
        // 32 hex characters without dashes, which the ID pattern accepts.
        val id = UUID.randomUUID().toString().replace("-", "")
        // A blank title becomes "Memo" plus the current minute; either title is then cut to 200
        // characters.
        val t = title.trim().ifEmpty {
            "Memo " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date())
        }.take(200)
        File(root(ctx), id).mkdirs()
        // Any scope other than "company" is stored as "private", and an empty kind becomes "memo".
        val m = JSONObject()
            .put("id", id).put("title", t)
            .put("kind", kind.ifEmpty { "memo" })
            .put("scope", if (scope == "company") "company" else "private")
            .put("created_at", now())
            .put("parts", JSONArray()).put("media", JSONArray())
        saveMeta(ctx, m)
        // The note starts with only the title heading; appendRecording counts such a one-line note
        // as empty when choosing its first separator.
        noteFile(ctx, id).writeText("# $t\n")
        mirrorLater(ctx, id)
        return m
    }

    @Synchronized
    fun rename(ctx: Context, id: String, title: String): JSONObject? {
        val m = meta(ctx, id) ?: return null
        // A blank title keeps the stored one, but updated_at is still refreshed and a mirror is
        // still started.
        val t = title.trim().take(200)
        m.put("title", t.ifEmpty { m.optString("title") })
        saveMeta(ctx, m)
        mirrorLater(ctx, id)
        return m
    }

    /**
     * Returns false for a malformed id; the mirror folder is not touched.
     */
    @Synchronized
    fun delete(ctx: Context, id: String): Boolean =
        dir(ctx, id)?.deleteRecursively() ?: false

    @Synchronized
    fun saveNote(ctx: Context, id: String, markdown: String): Boolean {
        val m = meta(ctx, id) ?: return false
        // CRLF becomes LF and trailing whitespace is replaced by exactly one newline.
        noteFile(ctx, id).writeText(markdown.replace("\r\n", "\n").trimEnd() + "\n")
        // placed flags: photos now referenced in the note count as placed
        m.optJSONArray("media")?.let { media ->
            for (i in 0 until media.length()) {
                val jm = media.getJSONObject(i)
                // A plain substring test on "assets/<name>"; the flag is only ever set to true
                // here and never cleared when a reference is removed.
                if (markdown.contains("assets/" + jm.getString("name"))) {
                    jm.put("placed", true)
                }
            }
        }
        saveMeta(ctx, m)
        mirrorLater(ctx, id)
        return true
    }

    // ---- recordings and media ----

    private fun safeName(d: File, name: String): String {
        // Characters other than word characters, dots and hyphens become underscores, at most 80
        // are kept, and an empty result becomes photo.jpg. Example: "my pic.jpg" gives
        // "my_pic.jpg"; if that exists, "my_pic_2.jpg", then "my_pic_3.jpg"; a dotless "scan" goes
        // on to "scan_2".
        val base = name.replace(Regex("[^\\w.\\-]"), "_").take(80).ifEmpty { "photo.jpg" }
        var n = base
        var i = 2
        while (File(d, n).exists()) {
            n = base.substringBeforeLast('.') + "_" + (i++) +
                (if (base.contains('.')) "." + base.substringAfterLast('.') else "")
        }
        return n
    }

    /**
     * An empty caption falls back to the file name as link text.
     */
    private fun line(name: String, caption: String): String {
        val cap = caption.ifEmpty { name }
        val img = PICTURE.containsMatchIn(name)
        return if (img) "![$cap](assets/$name)" else "[$cap](assets/$name)"
    }

    @Synchronized
    fun addMedia(ctx: Context, id: String, name: String, data: ByteArray,
                 capturedAt: String, caption: String, manual: Boolean): JSONObject? {
        // The returned object holds the name actually used and its markdown line, so a caller can
        // insert a manual photo itself.
        val m = meta(ctx, id) ?: return null
        val assets = File(dir(ctx, id)!!, "assets").apply { mkdirs() }
        val fname = safeName(assets, name)
        File(assets, fname).writeBytes(data)
        // Automatic photos during an active recording of this memo are only
        // tagged; outside such a recording they are placed immediately.
        val thisRecording = Recorder.memoId == id &&
            Recorder.state in setOf("recording", "paused", "uploading", "transcribing")
        // active recording or still pending uploads/transcription for this memo:
        // the photo is not written into the note yet.
        val mergeLater = thisRecording || Uploader.pendingFor(ctx, id) > 0
        // A manual photo counts as placed but is not written here, since the caller gets the
        // markdown. An automatic photo with no recording or pending upload is appended to the note
        // at once; otherwise it stays unplaced until appendRecording or saveNote places it.
        val placeNow = manual || !mergeLater
        m.getJSONArray("media").put(JSONObject().put("name", fname)
            .put("captured_at", capturedAt).put("caption", caption).put("placed", placeNow))
        if (!manual && placeNow) {
            val nf = noteFile(ctx, id)
            // Appended after a blank line at the end of the note.
            nf.writeText(nf.readText().trimEnd() + "\n\n" + line(fname, caption) + "\n")
        }
        saveMeta(ctx, m)
        mirrorLater(ctx, id)
        return JSONObject().put("name", fname).put("markdown", line(fname, caption))
    }

    // Photos not yet placed in the note.
    @Synchronized
    fun marks(ctx: Context, id: String): JSONArray {
        // An unknown memo gives an empty array, not null.
        val out = JSONArray()
        val media = meta(ctx, id)?.optJSONArray("media") ?: return out
        for (i in 0 until media.length()) {
            val jm = media.getJSONObject(i)
            if (!jm.optBoolean("placed")) {
                out.put(JSONObject().put("name", jm.getString("name"))
                    .put("captured_at", jm.optString("captured_at"))
                    .put("caption", jm.optString("caption")))
            }
        }
        return out
    }

    // Appends one finished part to a memo. result holds the transcript
    // (markdown, language, duration, placed photo names). Transcript json,
    // optional audio (moved or copied) and note are written.
    @Synchronized
    fun appendRecording(ctx: Context, id: String, result: JSONObject, audio: File?): Boolean {
        // Parts are numbered from 1; the new index is the existing part count plus one and names
        // both the transcript and the audio file.
        val m = meta(ctx, id) ?: return false
        val d = dir(ctx, id)!!
        val parts = m.getJSONArray("parts")
        val idx = parts.length() + 1
        // Photo names already placed into result.markdown.
        val placedNames = mutableSetOf<String>()
        // Names the transcript already embeds, so the media loop below does not append them a
        // second time.
        result.optJSONArray("placed")?.let { a ->
            for (j in 0 until a.length()) placedNames.add(a.getString(j))
        }

        File(d, "transcripts").mkdirs()
        // An existing transcript file with the same index is overwritten.
        File(d, "transcripts/recording-$idx.json").writeText(result.toString())
        var audioName = ""
        if (audio != null && audio.isFile) {
            if (DevicePrefs.keepAudio(ctx)) {
                val ad = File(d, "audio").apply { mkdirs() }
                audioName = "recording-$idx." + (audio.extension.ifEmpty { "m4a" })
                // renameTo can fail, for example across file systems; the fallback copies with
                // overwrite and then deletes the source. Without keepAudio the source is deleted
                // and the part's audio stays an empty string.
                if (!audio.renameTo(File(ad, audioName))) {
                    audio.copyTo(File(ad, audioName), true)
                    audio.delete()
                }
            } else audio.delete()
        }
        // The part record takes its fields from result, with defaults when they are missing.
        parts.put(JSONObject()
            .put("idx", idx).put("started_at", result.optString("started_at"))
            .put("duration_s", result.optDouble("duration_s", 0.0))
            .put("language", result.optString("language"))
            .put("status", result.optString("status")).put("audio", audioName))

        val nf = noteFile(ctx, id)
        val cur = nf.readText().trimEnd()
        // A first part goes below a note with at most one non-blank line, such as a fresh "#
        // Title", after a blank line only. Otherwise, and for every later part, a horizontal rule
        // separates the parts.
        val sep = if (idx == 1) {
            if (cur.lines().count { it.isNotBlank() } <= 1) "\n\n" else "\n\n---\n\n"
        } else "\n\n---\n\n"
        val sb = StringBuilder(cur).append(sep).append(result.optString("markdown").trim())
        // Unplaced photos that the transcript does not already contain are
        // appended after it; afterwards all of them count as placed.
        val media = m.getJSONArray("media")
        // Every unplaced photo ends up flagged as placed; only those missing from placedNames get
        // a line appended after the transcript.
        for (i in 0 until media.length()) {
            val jm = media.getJSONObject(i)
            if (jm.optBoolean("placed")) continue
            if (jm.getString("name") !in placedNames) {
                sb.append("\n\n").append(line(jm.getString("name"), jm.optString("caption")))
            }
            jm.put("placed", true)
        }
        // The note ends with exactly one newline, as in saveNote.
        nf.writeText(sb.toString() + "\n")
        saveMeta(ctx, m)
        mirrorLater(ctx, id)
        return true
    }

    // ---- on-device search ----

    @Synchronized
    fun search(ctx: Context, query: String): JSONArray {
        // The query is lowercased and split on whitespace; every term must occur in the same note
        // line. A blank query returns an empty array.
        val terms = query.lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotEmpty() }
        val out = JSONArray()
        if (terms.isEmpty()) return out
        // Memos are scanned in whatever order listFiles returns, so the order of hits is not
        // sorted.
        for (m in root(ctx).listFiles().orEmpty().mapNotNull { meta(ctx, it.name) }) {
            val id = m.getString("id")
            val f = noteFile(ctx, id)
            if (!f.isFile) continue
            for (line in f.readText().lines()) {
                if (terms.all { line.lowercase(Locale.ROOT).contains(it) }) {
                    out.put(JSONObject().put("memo_id", m.getString("id"))
                        .put("title", m.optString("title")).put("text", line.take(300)))
                    // Stops at 20 hits in total; one memo can give several, and each hit's text is
                    // cut to 300 characters.
                    if (out.length() >= 20) return out
                }
            }
        }
        return out
    }

    // resolves an asset or recording audio file of a memo, or null
    fun mediaFile(ctx: Context, id: String, name: String): File? {
        // Names with a slash or ".." are refused, and a malformed id gives null through dir.
        // Unlike most readers here, this method does not take the lock.
        if (name.contains('/') || name.contains("..")) return null
        val d = dir(ctx, id) ?: return null
        // Assets are checked first; an audio file is returned only when its name starts with
        // "recording-".
        File(File(d, "assets"), name).let { if (it.isFile) return it }
        File(File(d, "audio"), name).let {
            if (it.isFile && name.startsWith("recording-")) return it
        }
        return null
    }

    // ---- zip export ----

    private fun slug(t: String): String =
        t.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9\u00e4\u00f6\u00fc\u00df\u0430-\u044f\u0451]+"), "-")
            .trim('-').take(40).ifEmpty { "memo" }

    /**
     * Uses created_at by position: characters 0 to 9 as the date, 11 to 12 and 14 to 15 as hour
     * and minute. A title "Team Call!" created at 14:30 gives "<date>_1430_team-call_" followed by
     * the first six id characters.
     */
    private fun stem(m: JSONObject): String {
        val c = m.optString("created_at")
        val date = c.take(10).ifEmpty { "0000-00-00" }
        // The length check keeps substring in range; shorter stamps give "0000".
        val time = if (c.length >= 16) c.substring(11, 13) + c.substring(14, 16) else "0000"
        return "${date}_${time}_${slug(m.optString("title"))}_${m.getString("id").take(6)}"
    }

    // writes the zip into the downloads; returns the path label or null
    fun exportZip(ctx: Context, id: String): String? {
        // The lock covers only the metadata read; the file copying below runs without it.
        val m = synchronized(this) { meta(ctx, id) } ?: return null
        // Null when no download target could be opened.
        val (out, label) = openDownload(ctx, stem(m) + ".zip") ?: return null
        out.use { os ->
            ZipOutputStream(os).use { zip ->
                val d = dir(ctx, id)!!
                fun add(file: File, entry: String) {
                    zip.putNextEntry(ZipEntry(entry))
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
                // The layout is <stem>/<stem>.md plus the top-level files of assets, transcripts
                // and audio; unlike backup, audio is included here.
                add(File(d, "note.md"), stem(m) + "/" + stem(m) + ".md")
                for (sub in listOf("assets", "transcripts", "audio")) {
                    File(d, sub).listFiles().orEmpty().filter { it.isFile }.forEach {
                        add(it, stem(m) + "/" + sub + "/" + it.name)
                    }
                }
            }
        }
        return label
    }

    /**
     * Returns an open stream and a label for the user; the caller closes the stream.
     */
    private fun openDownload(ctx: Context, name: String,
                             mime: String = "application/zip"): Pair<OutputStream, String>? {
        // API 29+: MediaStore download owned by the app; older: app-specific external dir
        return if (Build.VERSION.SDK_INT >= 29) {
            val vals = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, mime)
                put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/Sinote")
            }
            // A failed insert or open returns null, and the caller reports null in turn.
            val uri = ctx.contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, vals)
                ?: return null
            val os = ctx.contentResolver.openOutputStream(uri) ?: return null
            Pair(os, "Download/Sinote/" + name)
        } else {
            // Before API 29 the file goes to the app's external downloads folder, and the label is
            // its absolute path.
            val dir = File(ctx.getExternalFilesDir(
                Environment.DIRECTORY_DOWNLOADS), "Sinote").apply { mkdirs() }
            val f = File(dir, name)
            Pair(FileOutputStream(f), f.absolutePath)
        }
    }

    // ---- local mirror (single files into a chosen folder) ----

    fun folderName(ctx: Context): String = DevicePrefs.mirror(ctx)?.let {
        // Empty when no mirror folder is set or its name cannot be read.
        DocumentFile.fromTreeUri(ctx, it)?.name
    }.orEmpty()

    private fun mirrorLater(ctx: Context, id: String) {
        if (DevicePrefs.mirror(ctx) == null) return
        val app = ctx.applicationContext
        Thread {
            try { mirror(app, id) } catch (_: Exception) {}
        }.start()
    }

    /**
     * Reuses an existing entry of that name, otherwise creates a folder or file; null when
     * creation fails.
     */
    private fun child(parent: DocumentFile, name: String, dir: Boolean,
                      mime: String = "application/octet-stream"): DocumentFile? =
        parent.findFile(name) ?: (if (dir) parent.createDirectory(name)
                                  else parent.createFile(mime, name))

    /**
     * Walks or creates the folders one segment at a time and returns null as soon as any step
     * fails.
     */
    private fun path(root: DocumentFile, segs: List<String>): DocumentFile? {
        var cur: DocumentFile? = root
        for (s in segs) cur = child(cur ?: return null, s, true)
        return cur
    }

    // writes note.md + assets/ into the chosen folder:
    //   <root>/<scope>/<year>/<stem>.md
    //   <root>/<scope>/assets/<memo-id>/<file>
    // Missing files are added, existing files are left untouched.
    @Synchronized
    fun mirror(ctx: Context, id: String): Boolean {
        // Returns false when no mirror folder is set, the tree cannot be opened, or the memo is
        // unknown.
        val root = DevicePrefs.mirror(ctx)?.let {
            DocumentFile.fromTreeUri(ctx, it)
        } ?: return false
        val m = meta(ctx, id) ?: return false
        // The first four characters of created_at name the year folder.
        val year = m.optString("created_at").take(4).ifEmpty { "0000" }
        val scope = m.optString("scope", "private")
        val fileDir = path(root, listOf(scope, year)) ?: return false
        // assets link is relative to the mirror root: from <scope>/<year>/ up
        // one level, then into assets/<memo-id>/
        val md = noteFile(ctx, id).readText()
            .replace("](assets/", "](../assets/$id/")
        // Opened with "wt", so the note copy is truncated and rewritten on every call. Asset links
        // are rewritten to ../assets/<id>/ so they resolve from the year folder.
        val mdFile = child(fileDir, stem(m) + ".md", false) ?: return false
        ctx.contentResolver.openOutputStream(mdFile.uri, "wt")?.use {
            it.write(md.toByteArray())
        }
        // Only asset files whose names are absent in the target are copied; a file that exists
        // there under the same name is not refreshed, and a file that cannot be created is
        // skipped.
        val assetDir = File(dir(ctx, id)!!, "assets")
        val assets = assetDir.listFiles().orEmpty().filter { it.isFile }
        if (assets.isNotEmpty()) {
            // Creates <scope>/assets/<id> only when there is at least one asset.
            val target = path(root, listOf(scope, "assets", id)) ?: return false
            for (f in assets) {
                if (target.findFile(f.name) == null) {
                    val nf = target.createFile("application/octet-stream", f.name) ?: continue
                    ctx.contentResolver.openOutputStream(nf.uri)?.use { os ->
                        f.inputStream().use { it.copyTo(os) }
                    }
                }
            }
        }
        return true
    }

    // ---- backup/restore (AES-GCM, passphrase) ----
    // File: magic(9) + iterations(uint32 BE, 4) + salt(16) + iv(12) + GCM-Blob
    // Key: PBKDF2WithHmacSHA256. The iteration count travels in the header.

    private const val MAGIC = "SINOTEBK1"
    /**
     * Written into each file's header, so restore uses the count stored in the file, not this
     * constant.
     */
    private const val ITER = 310_000

    /**
     * Derives a 256-bit AES key from the passphrase and salt.
     */
    private fun key(pass: String, salt: ByteArray, iter: Int): SecretKeySpec {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(
            pass.toCharArray(), salt, iter, 256)
        return SecretKeySpec(f.generateSecret(spec).encoded, "AES")
    }

    // Writes into the mirror folder (shown with its name) -- if set.
    // Without a mirror folder, fall back to the downloads like the zip
    // export and report that as the destination label. The audio/ folder
    // stays out of the backup.
    fun backup(ctx: Context, pass: String): String? {
        // Minute precision in the name; the extension is the app's own.
        val name = "sinote-backup-" +
            SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(Date()) + ".sinote"
        val root = DevicePrefs.mirror(ctx)?.let { DocumentFile.fromTreeUri(ctx, it) }
        // When no mirror folder is set or the file cannot be created there, the backup falls back
        // to the downloads.
        val raw = root?.createFile("application/octet-stream", name)
        val (out, label) = if (raw != null) {
            Pair(ctx.contentResolver.openOutputStream(raw.uri) ?: return null,
                 folderName(ctx) + "/" + name)
        } else {
            openDownload(ctx, name, "application/octet-stream") ?: return null
        }

        // A fresh salt and IV for every backup, so the same passphrase never reuses a key and IV
        // pair.
        val rnd = SecureRandom()
        val salt = ByteArray(16).also { rnd.nextBytes(it) }
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128-bit GCM tag; restore must use the same tag length.
        cipher.init(Cipher.ENCRYPT_MODE, key(pass, salt, ITER), GCMParameterSpec(128, iv))

        // The header is written in the clear: 9 magic bytes, a big-endian int, 16 salt and 12 IV
        // bytes, 41 in all. The flush puts those bytes ahead of the ciphertext written through the
        // same stream.
        out.use { os ->
            val dos = DataOutputStream(os)
            dos.write(MAGIC.toByteArray())
            dos.writeInt(ITER)
            dos.write(salt)
            dos.write(iv)
            dos.flush()
            CipherOutputStream(os, cipher).use { cos ->
                ZipOutputStream(cos).use { zip ->
                    synchronized(DeviceVault) {
                        // Only folders of the ID form are included, and paths relative to the memo
                        // that start with "audio" are left out. Entry names are vault/<id>/<path>
                        // with forward slashes, the shape restore's pattern expects.
                        root(ctx).listFiles().orEmpty()
                            .filter { it.name.matches(ID) }
                            .forEach { d ->
                                d.walkTopDown().filter { it.isFile }
                                    .filterNot { it.relativeTo(d).path.startsWith("audio") }
                                    .forEach { f ->
                                        val entry = "vault/" + d.name + "/" +
                                            f.relativeTo(d).path.replace('\\', '/')
                                        zip.putNextEntry(ZipEntry(entry))
                                        f.inputStream().use { it.copyTo(zip) }
                                        zip.closeEntry()
                                    }
                            }
                    }
                }
            }
        }
        // The label names the mirror folder or the downloads path.
        return label
    }

    // returns {restored, kept} or error. Memos without memo.json are
    // skipped; merge by updated_at (the newer copy wins).
    fun restore(ctx: Context, uri: Uri, pass: String): JSONObject {
        // The whole file is read into memory before any check.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: return JSONObject().put("error", "cannot read the file")
        // Files shorter than the 41-byte header or with the wrong magic are rejected before any
        // key is derived.
        if (bytes.size < MAGIC.length + 4 + 16 + 12 ||
            !bytes.copyOfRange(0, MAGIC.length).contentEquals(MAGIC.toByteArray())) {
            return JSONObject().put("error", "not a Sinote backup")
        }
        var o = MAGIC.length
        // Decodes the big-endian int written by writeInt.
        val iter = ((bytes[o].toInt() and 0xff) shl 24) or
                   ((bytes[o + 1].toInt() and 0xff) shl 16) or
                   ((bytes[o + 2].toInt() and 0xff) shl 8) or
                   (bytes[o + 3].toInt() and 0xff)
        o += 4
        val salt = bytes.copyOfRange(o, o + 16); o += 16
        val iv = bytes.copyOfRange(o, o + 12); o += 12
        val plain = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(pass, salt, iter), GCMParameterSpec(128, iv))
            // doFinal checks the GCM tag, so a wrong passphrase, a changed byte or a cut-off file
            // all land in the one catch.
            cipher.doFinal(bytes, o, bytes.size - o)
        } catch (e: Exception) {
            return JSONObject().put("error", "wrong passphrase or damaged file")
        }
        // collect the files per memo ID
        val memos = HashMap<String, HashMap<String, ByteArray>>()
        ZipInputStream(ByteArrayInputStream(plain)).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                // Only non-directory entries matching vault/<32 hex>/<path> and free of ".." are
                // kept; all others are ignored.
                val m = Regex("^vault/([0-9a-f]{32})/(.+)$").find(e.name)
                if (m != null && !e.isDirectory && !m.groupValues[2].contains("..")) {
                    // If a name occurs twice in the archive, the later entry wins.
                    memos.getOrPut(m.groupValues[1]) { HashMap() }[m.groupValues[2]] =
                        zin.readBytes()
                }
            }
        }
        var restored = 0
        var kept = 0
        // The lock is held across all writes, so no other vault method runs during the merge.
        synchronized(DeviceVault) {
            for ((id, files) in memos) {
                // Memos without memo.json are skipped and counted nowhere. A local copy whose
                // updated_at is equal or newer wins and is counted as kept.
                val incoming = JSONObject(String(files["memo.json"] ?: continue))
                val have = meta(ctx, id)
                if (have != null && have.optString("updated_at") >=
                    incoming.optString("updated_at")) { kept++; continue }
                val d = File(root(ctx), id).apply { mkdirs() }
                for ((rel, data) in files) {
                    // Files from the backup overwrite local ones; local files absent from the
                    // backup, such as audio, remain.
                    File(d, rel).also { it.parentFile?.mkdirs() }.writeBytes(data)
                }
                restored++
            }
        }
        // Returns counts on success; every failure above returns an error object instead.
        return JSONObject().put("restored", restored).put("kept", kept)
    }

    /**
     * Runs on the calling thread and counts only memos whose mirror succeeded; without a mirror
     * folder every call fails, so the result is 0.
     */
    fun mirrorAll(ctx: Context): Int =
        root(ctx).listFiles().orEmpty().count { it.name.matches(ID) && mirror(ctx, it.name) }
}
