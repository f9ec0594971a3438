/*
 * Launches MainActivity through its launch intent under Robolectric and reaches the app through
 * the WebView's shadow: the registered "Sinote" bridge, the last loaded URL and the last evaluated
 * script. One test covers the first-start server dialog and a vault call over the bridge. The
 * other runs a recording through the permission check and the upload queue against a local
 * SinoteServer, then back into the page as an event.
 */
package net.obraro.sinote

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.widget.EditText
import net.obraro.sinote.stubs.SinoteServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity = Robolectric.buildActivity(
        MainActivity::class.java, ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)).setup().get()

    private fun bridge(act: MainActivity) = shadowOf(act.web).getJavascriptInterface("Sinote") as MainActivity.Bridge

    @After
    fun quiet() {
        // Events installs itself as Recorder.listener, and clearing it keeps later tests from
        // feeding a finished activity.
        Recorder.listener = null
    }

    @Test
    fun startAsksForTheServerThenTheBridgeReachesTheVault() {
        val act = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val field = shadowOf(dialog).view as EditText
        assertEquals(BuildConfig.BASE_URL, field.text.toString())
        // The address is saved with a trailing slash, and a second launch loads it without showing
        // the dialog.
        field.setText("http://localhost:8765")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http://localhost:8765/", shadowOf(act.web).lastLoadedUrl)
        assertEquals("http://localhost:8765/", shadowOf(launch().web).lastLoadedUrl)

        val id = JSONObject(bridge(act).create("Groceries", "memo", "private")).getString("id")
        val list = org.json.JSONArray(bridge(act).list())
        assertEquals(id, list.getJSONObject(0).getString("id"))
        assertEquals("Groceries", list.getJSONObject(0).getString("title"))
    }

    @Test
    fun recordQueuesThePartForItsMemo() {
        val server = SinoteServer()
        try {
            DevicePrefs.setServer(ctx, server.url)
            DevicePrefs.setDeviceMode(ctx, true)
            val act = launch()
            val events = Events()
            val id = JSONObject(bridge(act).create("Talk", "memo", "private")).getString("id")
            // There is no microphone permission yet, so record asks for it, returns false and
            // leaves the recorder idle.
            assertFalse(bridge(act).record(id))
            assertEquals("idle", Recorder.state)

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            assertTrue(bridge(act).record(id))
            assertEquals("recording", JSONObject(bridge(act).state()).getString("state"))
            // The test is the microphone: it writes the bytes of the part.
            Recorder.file!!.writeBytes(ByteArray(1600))
            // stop hands the part file to the Uploader for this memo.
            assertTrue(bridge(act).stop())

            // In device mode the part ends in a transcribed event, and the note then holds text
            // giving the part's size.
            assertEquals(id, events.await("transcribed").getString("memo"))
            assertTrue(DeviceVault.get(ctx, id)!!.getString("note").contains(", 1600 bytes."))
            // Runs the task posted through runOnUiThread, so the evaluated script can be checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(shadowOf(act.web).lastEvaluatedJavascript.contains("onSinote('transcribed'"))
        } finally {
            server.stop()
        }
    }
}
