package net.obraro.sinote

import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
import net.obraro.sinote.stubs.DownloadsProvider
import net.obraro.sinote.stubs.FolderProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Starts the app with Robolectric as Android's stand-in (the host's part only): launches the
 * launcher activity that the manifest declares, answers the server dialog with -Dserver and
 * prints the URL that the WebView loaded. Run by: mvn test -Dtest=StartApp -Dserver=URL
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val ctx = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(DownloadsProvider::class.java, "media")
        Robolectric.setupContentProvider(FolderProvider::class.java, FolderProvider.AUTHORITY)
        val act = Robolectric.buildActivity(
            MainActivity::class.java, ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(System.getProperty("server"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("Sinote started; the WebView loaded " + shadowOf(act.web).lastLoadedUrl)
    }
}
