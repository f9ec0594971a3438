/*
 * Hosts the server's pages in a WebView and lets each page drive the on-device side through a
 * JavaScript bridge named "Sinote". onCreate sets up three paths: requests under a vault path are
 * answered from local files, Recorder events are pushed into the page as onSinote calls, and the
 * start URL comes from DevicePrefs or from a one-time server dialog. Bridge methods mostly return
 * JSON text from DeviceVault. The folder picker and the restore call leave the activity through
 * startActivityForResult, and onActivityResult finishes them on a background thread. The restore
 * passphrase is held in a field between those two steps.
 */
package net.obraro.sinote

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import java.net.URLConnection
import org.json.JSONObject

/**
 * The start: a WebView on the server's pages, with the bridge "Sinote" through which the page
 * reaches the on-device vault, the upload queue and the recorder.
 */
class MainActivity : Activity() {
    /**
     * Public because StartTest and StartApp read the last loaded URL and the bridge object through
     * it.
     */
    lateinit var web: WebView
    /**
     * Carries the passphrase from Bridge.restore across the document picker to onActivityResult;
     * it stays empty until a restore is asked for.
     */
    private var restorePass = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        // The bridge and the onSinote callbacks both need scripts to run.
        web.settings.javaScriptEnabled = true
        // The page sees this object as window.Sinote, and each @JavascriptInterface method below
        // can be called on it.
        web.addJavascriptInterface(Bridge(), "Sinote")
        web.webViewClient = object : WebViewClient() {
            // <server>vault/<memo id>/<file name> is answered from the vault.
            override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse? {
                // Only the last three path segments matter: for a path ending vault/abc/a.jpg they
                // are [vault, abc, a.jpg]. Any other request, or one with fewer than three
                // segments, returns null, so the WebView fetches it from the network.
                val seg = req.url.pathSegments
                if (seg.size < 3 || seg[seg.size - 3] != "vault") return null
                // DeviceVault.mediaFile decides which names are served. DeviceVaultTest expects
                // null for names outside assets and recording files, and null again falls back to
                // the network.
                val f = DeviceVault.mediaFile(this@MainActivity, seg[seg.size - 2], seg.last()) ?: return null
                // The MIME type is guessed from the file extension only; an unknown extension is
                // served as a generic byte stream.
                val mime = URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream"
                // The null encoding claims no charset, since the body may be binary.
                return WebResourceResponse(mime, null, f.inputStream())
            }
        }
        setContentView(web)
        // Every Recorder.emit, from any thread, becomes a call to onSinote in the page. event is
        // spliced in as a quoted string and data as a JSON literal. The onSinote check stops pages
        // without that handler from throwing, and evaluateJavascript has to run on the UI thread.
        Recorder.listener = { event, data ->
            runOnUiThread { web.evaluateJavascript("window.onSinote && onSinote('$event', $data)", null) }
        }
        // The dialog appears only until a server has been saved once; StartTest relaunches and
        // expects the saved address to load directly.
        if (DevicePrefs.hasServer(this)) web.loadUrl(DevicePrefs.server(this)) else askServer()
        // Given the application context, so the call is not tied to this activity's lifetime.
        Uploader.drain(applicationContext)
    }

    private fun askServer() {
        // The field is prefilled with the build's default address. The dialog cannot be cancelled,
        // so nothing loads until a server is saved.
        val field = EditText(this).apply { setText(BuildConfig.BASE_URL) }
        AlertDialog.Builder(this)
            .setTitle(R.string.server_title)
            .setMessage(R.string.server_msg)
            .setView(field)
            .setCancelable(false)
            .setPositiveButton(R.string.server_save) { _, _ ->
                DevicePrefs.setServer(this, field.text.toString().trim())
                // Reads the stored value back instead of the field, so the trailing "/" added by
                // setServer is part of the loaded URL.
                web.loadUrl(DevicePrefs.server(this))
            }
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A cancelled picker, or a result without a Uri, does nothing.
        if (resultCode != RESULT_OK || uri == null) return
        val app = applicationContext
        when (requestCode) {
            PICK_MIRROR -> {
                // A persistable grant keeps access to the tree after the app restarts, and the Uri
                // saved in DevicePrefs relies on that access.
                contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                DevicePrefs.setMirror(app, uri)
                // Mirroring and restoring both run off the UI thread. The restore result reaches
                // the page as a "restored" event through Recorder.listener.
                Thread { DeviceVault.mirrorAll(app) }.start()
            }
            PICK_BACKUP -> Thread { Recorder.emit("restored", DeviceVault.restore(app, uri, restorePass)) }.start()
        }
    }

    /** The page's bridge: each method answers with JSON as text. */
    inner class Bridge {
        /**
         * The application context, so vault calls do not hold on to the activity.
         */
        private val ctx = applicationContext

        @JavascriptInterface fun list() = DeviceVault.list(ctx).toString()
        @JavascriptInterface fun get(id: String) = DeviceVault.get(ctx, id).toString()
        @JavascriptInterface fun create(title: String, kind: String, scope: String) =
            DeviceVault.create(ctx, title, kind, scope).toString()
        @JavascriptInterface fun rename(id: String, title: String) = DeviceVault.rename(ctx, id, title).toString()
        @JavascriptInterface fun delete(id: String) = DeviceVault.delete(ctx, id)
        @JavascriptInterface fun saveNote(id: String, markdown: String) = DeviceVault.saveNote(ctx, id, markdown)
        /**
         * The page sends file bytes as Base64 text, which is decoded here before DeviceVault
         * stores them.
         */
        @JavascriptInterface fun addMedia(id: String, name: String, base64: String,
                                          capturedAt: String, caption: String, manual: Boolean) =
            DeviceVault.addMedia(ctx, id, name, Base64.decode(base64, Base64.DEFAULT),
                capturedAt, caption, manual).toString()
        @JavascriptInterface fun marks(id: String) = DeviceVault.marks(ctx, id).toString()
        @JavascriptInterface fun search(query: String) = DeviceVault.search(ctx, query).toString()
        @JavascriptInterface fun exportZip(id: String) = DeviceVault.exportZip(ctx, id)
        @JavascriptInterface fun backup(pass: String) = DeviceVault.backup(ctx, pass)
        @JavascriptInterface fun folderName() = DeviceVault.folderName(ctx)
        @JavascriptInterface fun deviceMode() = DevicePrefs.deviceMode(ctx)
        @JavascriptInterface fun setDeviceMode(on: Boolean) = DevicePrefs.setDeviceMode(ctx, on)
        @JavascriptInterface fun keepAudio() = DevicePrefs.keepAudio(ctx)
        @JavascriptInterface fun setKeepAudio(on: Boolean) = DevicePrefs.setKeepAudio(ctx, on)
        /**
         * A snapshot for the page: the recorder's state, its memo, its last error and the count of
         * queued uploads.
         */
        @JavascriptInterface fun state() = JSONObject().put("state", Recorder.state)
            .put("memo", Recorder.memoId).put("error", Recorder.lastError)
            .put("pending", Uploader.pending(ctx)).toString()

        /** memoId is an existing memo's id, or "new"; without the microphone permission it asks. */
        @JavascriptInterface fun record(memoId: String): Boolean {
            // Without the permission it asks the system and returns false; the page has to call
            // record again once the user allows it.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
                return false
            }
            // Returns false when Recorder already holds a recorder.
            return Recorder.start(ctx, memoId)
        }
        @JavascriptInterface fun stop() = Recorder.stop(ctx)

        /**
         * The chosen tree comes back in onActivityResult under PICK_MIRROR.
         */
        @JavascriptInterface fun pickMirror() =
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_MIRROR)
        @JavascriptInterface fun restore(pass: String) {
            // Kept until the picked file arrives in onActivityResult, where it is passed to
            // DeviceVault.restore.
            restorePass = pass
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_BACKUP)
        }
    }

    companion object {
        /**
         * Request codes that route picker results in onActivityResult.
         */
        private const val PICK_MIRROR = 1
        private const val PICK_BACKUP = 2
    }
}
