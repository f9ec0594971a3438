/*
 * Runs Uploader against a local SinoteServer whose address is saved before each test, with an
 * Events collector attached to Recorder. Parts are files in filesDir whose names start with a
 * minute stamp, and the tests expect that stamp to become a new memo's title. Cloud mode is
 * checked by what the server stored, device mode by the vault memo that transcription writes.
 * After each test the server is stopped and Recorder's shared state is reset.
 */
package net.obraro.sinote

import android.content.Context
import java.io.File
import net.obraro.sinote.stubs.SinoteServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UploaderTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = SinoteServer()
    private lateinit var events: Events

    /**
     * Every byte is 7, so the uploaded data can be compared byte for byte.
     */
    private fun part(name: String, size: Int) = File(ctx.filesDir, name).apply { writeBytes(ByteArray(size) { 7 }) }

    @Before
    fun start() {
        DevicePrefs.setServer(ctx, server.url)
        events = Events()
    }

    @After
    fun stop() {
        server.stop()
        Recorder.listener = null
        Recorder.state = "idle"
        Recorder.memoId = null
    }

    @Test
    fun cloudPartsAreUploadedToTheNewMemoOrDroppedWhenRejected() {
        val good = part("20261218_0930.m4a", 3000)
        val empty = part("20261218_0931.m4a", 0)
        // Both parts target new memos; the empty one is expected to be rejected.
        Uploader.enqueue(ctx, good, "new")
        Uploader.enqueue(ctx, empty, "new")
        val e = events.await("uploaded")
        val (title, parts) = server.memos[e.getString("memo")]!!
        assertEquals("Memo 2026-12-18 09:30", title)
        // A part id is the memo id plus a running part number.
        assertEquals("${e.getString("memo")}-1", e.getString("part_id"))
        assertTrue(parts.single().data.contentEquals(ByteArray(3000) { 7 }))
        // The queue runs in order, so the first part is done when the second one fails.
        assertEquals("empty part", events.await("failed").getString("error"))
        // The sent part and the rejected part are both deleted, which leaves the queue empty.
        assertFalse(good.exists())
        assertFalse(empty.exists())
        assertEquals(0, Uploader.pending(ctx))
    }

    @Test
    fun devicePartsAreTranscribedIntoAVaultMemo() {
        DevicePrefs.setDeviceMode(ctx, true)
        // With keepAudio on, the part is kept as recording-1.m4a in the memo.
        DevicePrefs.setKeepAudio(ctx, true)
        Uploader.enqueue(ctx, part("20261218_0930.m4a", 32000), "new")
        val id = events.await("transcribed").getString("memo")
        val memo = DeviceVault.get(ctx, id)!!
        assertEquals("Memo 2026-12-18 09:30", memo.getString("title"))
        // The test server's transcript names the part file and its byte count.
        assertEquals("# Memo 2026-12-18 09:30\n\nPart 20261218_0930.m4a, 32000 bytes.\n", memo.getString("note"))
        assertEquals(2.0, memo.getJSONArray("parts").getJSONObject(0).getDouble("duration_s"), 0.0)
        assertTrue(DeviceVault.mediaFile(ctx, id, "recording-1.m4a")!!.isFile)

        // A photo taken while recording the next part is placed by its transcript, once.
        Recorder.memoId = id
        Recorder.state = "recording"
        DeviceVault.addMedia(ctx, id, "desk.jpg", byteArrayOf(1), "", "Desk", false)
        // Queued for the existing id, this part is appended after a rule and followed by the photo
        // taken during it.
        Uploader.enqueue(ctx, part("20261218_0940.m4a", 16000), id)
        events.await("transcribed")
        val note = DeviceVault.get(ctx, id)!!.getString("note")
        assertTrue(note.endsWith("\n\n---\n\nPart 20261218_0940.m4a, 16000 bytes.\n\n![Desk](assets/desk.jpg)\n"))
        // The photo appears only once, though it was both a mark and placed after the transcript.
        assertEquals(1, Regex("assets/desk.jpg").findAll(note).count())
        assertEquals(0, DeviceVault.marks(ctx, id).length())
    }

    @Test
    fun failedTranscriptionIsStillAppendedWithItsWarning() {
        DevicePrefs.setDeviceMode(ctx, true)
        val id = DeviceVault.create(ctx, "Call", "memo", "private").getString("id")
        val f = part("20261218_0930.m4a", 0)
        Uploader.enqueue(ctx, f, id)
        assertEquals("empty part", events.await("failed").getString("error"))
        // A failed part still lands in the note, as an italic warning line.
        assertEquals("# Call\n\n_⚠ empty part_\n", DeviceVault.get(ctx, id)!!.getString("note"))
        assertFalse(f.exists())
    }
}
