package net.obraro.sinote

import android.content.Context
import android.media.MediaRecorder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Records one part at a time with MediaRecorder (AAC in .m4a) and hands it to the Uploader. It
 * also holds the state that the page reads (state, memoId, last error) and passes the Uploader's
 * events on to the listener.
 */
object Recorder {
    @Volatile
    var memoId: String? = null
    @Volatile
    var state = "idle"
    @Volatile
    var lastError = ""
        private set
    @Volatile
    var listener: ((String, JSONObject) -> Unit)? = null

    private var rec: MediaRecorder? = null
    /** The part being recorded. */
    var file: File? = null
        private set

    fun emit(event: String, data: JSONObject) {
        listener?.invoke(event, data)
    }

    fun setLastError(msg: String) {
        lastError = msg
    }

    /** memoId is an existing memo's id, or "new" for a fresh memo. */
    @Synchronized
    fun start(ctx: Context, memoId: String): Boolean {
        if (rec != null) return false
        // Uploader.newMemo titles a fresh memo from the yyyyMMdd_HHmm at the start of the name.
        val f = File(ctx.filesDir, SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date()) + ".m4a")
        @Suppress("DEPRECATION")
        rec = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(f.absolutePath)
            prepare()
            start()
        }
        file = f
        this.memoId = memoId
        state = "recording"
        return true
    }

    @Synchronized
    fun stop(ctx: Context): Boolean {
        val r = rec ?: return false
        r.stop()
        r.release()
        rec = null
        state = "idle"
        Uploader.enqueue(ctx.applicationContext, file!!, memoId!!)
        return true
    }
}
