/*
 * Checks DeviceVault's memo store under Robolectric, where each memo sits in the files directory
 * under vault/<id>. Each test makes memos through create, then reads them back through get, list,
 * marks, search and mediaFile and asserts the exact note text. Several tests set Recorder.state
 * and Recorder.memoId by hand so that addMedia treats photos as taken during a recording. idle
 * resets both after every test, so that state does not leak into the next one. Restore is checked
 * only for its refusals, using hand-built files.
 */
package net.obraro.sinote

import android.content.Context
import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceVaultTest {
    /**
     * Robolectric's application; its filesDir holds the vault files that the tests read directly.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * A shortcut that returns only the new memo's id.
     */
    private fun memo(title: String) = DeviceVault.create(ctx, title, "memo", "private").getString("id")

    private fun note(id: String) = DeviceVault.get(ctx, id)!!.getString("note")

    @After
    fun idle() {
        // Recorder is a process-wide object, so state set in one test would otherwise reach later
        // tests.
        Recorder.state = "idle"
        Recorder.memoId = null
    }

    @Test
    fun createGivesABlankTitleADatedOne() {
        // Passes a blank title, an empty kind and an unknown scope. It expects a title of "Memo"
        // plus the date and minute, kind memo, scope private, and a note holding only the title
        // heading.
        val m = DeviceVault.create(ctx, "  ", "", "other")
        assertTrue(m.getString("title").matches(Regex("Memo \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")))
        assertEquals("memo", m.getString("kind"))
        assertEquals("private", m.getString("scope"))
        assertEquals("# ${m.getString("title")}\n", note(m.getString("id")))
    }

    @Test
    fun listIsNewestFirstAndBusyWhilePartsAreQueued() {
        val old = memo("Old")
        val json = File(ctx.filesDir, "vault/$old/memo.json")
        // Backdates the first memo's created_at on disk, so the expected order rests on that field
        // and not on how close together the two memos were created.
        json.writeText(JSONObject(json.readText()).put("created_at", "2020-01-01T00:00:00").toString())
        val new = memo("New")
        // Writes a queued upload for the old memo straight into the uploader's preferences. list
        // should mark that memo busy as transcribing and give the new memo an empty busy value.
        ctx.getSharedPreferences("sinote_uploads", Context.MODE_PRIVATE).edit()
            .putString("pending", JSONArray().put(JSONObject().put("file", "/x.m4a").put("memo", old)).toString())
            .commit()
        val list = DeviceVault.list(ctx)
        assertEquals(listOf(new, old), (0 until 2).map { list.getJSONObject(it).getString("id") })
        assertEquals("", list.getJSONObject(0).getString("busy"))
        assertEquals("transcribing", list.getJSONObject(1).getString("busy"))
    }

    @Test
    fun getOpensAMemoWithItsNote() {
        val id = memo("Call")
        assertEquals("Call", DeviceVault.get(ctx, id)!!.getString("title"))
        assertEquals("# Call\n", note(id))
        // An id that climbs out of the vault yields null.
        assertNull(DeviceVault.get(ctx, "../../etc"))
    }

    @Test
    fun renameKeepsTheOldTitleWhenEmpty() {
        val id = memo("Call")
        // Titles are trimmed, and an all-blank rename keeps Talk.
        assertEquals("Talk", DeviceVault.rename(ctx, id, " Talk ")!!.getString("title"))
        assertEquals("Talk", DeviceVault.rename(ctx, id, "  ")!!.getString("title"))
    }

    @Test
    fun deleteRemovesTheMemo() {
        val id = memo("Call")
        assertTrue(DeviceVault.delete(ctx, id))
        assertNull(DeviceVault.get(ctx, id))
        assertEquals(0, DeviceVault.list(ctx).length())
    }

    @Test
    fun saveNoteNormalizesAndMarksLinkedPhotosPlaced() {
        val id = memo("Call")
        // Marking the memo as recording turns the two photos into marks instead of note lines.
        Recorder.memoId = id
        Recorder.state = "recording"
        DeviceVault.addMedia(ctx, id, "a.jpg", byteArrayOf(1), "", "", false)
        DeviceVault.addMedia(ctx, id, "b.jpg", byteArrayOf(2), "", "", false)
        // CRLF becomes LF and the trailing blank lines collapse to one newline. a.jpg is linked in
        // the text, so only b.jpg stays in marks.
        assertTrue(DeviceVault.saveNote(ctx, id, "# Call\r\n\r\n![a](assets/a.jpg)\n\n\n"))
        assertEquals("# Call\n\n![a](assets/a.jpg)\n", note(id))
        assertEquals("b.jpg", DeviceVault.marks(ctx, id).getJSONObject(0).getString("name"))
        assertEquals(1, DeviceVault.marks(ctx, id).length())
    }

    @Test
    fun addMediaPlacesAutomaticPhotosAndHandsManualOnesBack() {
        val id = memo("Call")
        // For a manual photo the space in the name becomes _, the markdown to insert is handed
        // back, and the note is left alone.
        val manual = DeviceVault.addMedia(ctx, id, "my photo.jpg", byteArrayOf(1), "t", "", true)!!
        assertEquals("my_photo.jpg", manual.getString("name"))
        assertEquals("![my_photo.jpg](assets/my_photo.jpg)", manual.getString("markdown"))
        assertEquals("# Call\n", note(id))
        // The same name again gets _2. An automatic photo taken outside a recording is appended to
        // the note with its caption as alt text, and no mark is left.
        val auto = DeviceVault.addMedia(ctx, id, "my photo.jpg", byteArrayOf(2), "t", "Desk", false)!!
        assertEquals("my_photo_2.jpg", auto.getString("name"))
        assertEquals("# Call\n\n![Desk](assets/my_photo_2.jpg)\n", note(id))
        assertEquals(0, DeviceVault.marks(ctx, id).length())
    }

    @Test
    fun marksListPhotosTakenWhileRecording() {
        val id = memo("Call")
        Recorder.memoId = id
        Recorder.state = "recording"
        // During a recording an automatic photo becomes a mark that keeps its caption, and nothing
        // is written into the note.
        DeviceVault.addMedia(ctx, id, "a.jpg", byteArrayOf(1), "2026-12-18T10:00:00", "Desk", false)
        val mark = DeviceVault.marks(ctx, id).getJSONObject(0)
        assertEquals("a.jpg", mark.getString("name"))
        assertEquals("Desk", mark.getString("caption"))
        assertEquals("# Call\n", note(id))
    }

    @Test
    fun appendRecordingPutsPartsAfterTheHeadingThenAfterRules() {
        val id = memo("Call")
        // The first part goes right after the heading.
        DeviceVault.appendRecording(ctx, id, JSONObject().put("markdown", "first"), null)
        Recorder.memoId = id
        Recorder.state = "recording"
        DeviceVault.addMedia(ctx, id, "a.jpg", byteArrayOf(1), "", "", false)
        DeviceVault.addMedia(ctx, id, "b.jpg", byteArrayOf(2), "", "", false)
        // placed lists b.jpg as already linked in this transcript. a.jpg is not, so it is appended
        // after the part, and both marks are cleared.
        val second = JSONObject().put("markdown", "second ![b](assets/b.jpg)").put("placed", JSONArray().put("b.jpg"))
        DeviceVault.appendRecording(ctx, id, second, null)
        assertEquals("# Call\n\nfirst\n\n---\n\nsecond ![b](assets/b.jpg)\n\n![a.jpg](assets/a.jpg)\n", note(id))
        assertEquals(0, DeviceVault.marks(ctx, id).length())
        // The second part's transcript is saved as recording-2.json.
        assertTrue(File(ctx.filesDir, "vault/$id/transcripts/recording-2.json").isFile)
    }

    @Test
    fun searchNeedsAllTermsOnOneLine() {
        val id = memo("Call")
        DeviceVault.saveNote(ctx, id, "# Call\n\nBudget for Paris\nParis trip")
        // Case and extra spaces in the query are ignored, and only the line holding both terms
        // matches. A blank query returns nothing.
        val hits = DeviceVault.search(ctx, "paris  BUDGET")
        assertEquals(1, hits.length())
        assertEquals("Budget for Paris", hits.getJSONObject(0).getString("text"))
        assertEquals(id, hits.getJSONObject(0).getString("memo_id"))
        assertEquals(0, DeviceVault.search(ctx, " ").length())
    }

    @Test
    fun mediaFileServesAssetsAndRecordingsOnly() {
        val id = memo("Call")
        DeviceVault.addMedia(ctx, id, "a.jpg", byteArrayOf(1), "", "", true)
        File(ctx.filesDir, "vault/$id/audio").mkdirs()
        File(ctx.filesDir, "vault/$id/audio/recording-1.m4a").writeBytes(byteArrayOf(1))
        File(ctx.filesDir, "vault/$id/audio/other.m4a").writeBytes(byteArrayOf(1))
        // Served: a plain name in assets and a recording-N.m4a in audio. Other audio names,
        // relative paths and names with a folder prefix all give null.
        assertEquals("a.jpg", DeviceVault.mediaFile(ctx, id, "a.jpg")!!.name)
        assertEquals("recording-1.m4a", DeviceVault.mediaFile(ctx, id, "recording-1.m4a")!!.name)
        assertNull(DeviceVault.mediaFile(ctx, id, "other.m4a"))
        assertNull(DeviceVault.mediaFile(ctx, id, "../$id/memo.json"))
        assertNull(DeviceVault.mediaFile(ctx, id, "assets/a.jpg"))
    }

    @Test
    fun restoreRefusesOtherFilesAndAWrongPassphrase() {
        val other = File(ctx.filesDir, "other.bin").apply { writeBytes(ByteArray(64)) }
        // Zeros with no header are rejected as not a backup before any passphrase is tried.
        assertEquals("not a Sinote backup", DeviceVault.restore(ctx, Uri.fromFile(other), "pw").getString("error"))
        // A header with one PBKDF2 iteration, then a body that no passphrase opens.
        val damaged = File(ctx.filesDir, "b.sinote")
        // This file passes the header check, so the failure moves on to opening the body.
        damaged.writeBytes("SINOTEBK1".toByteArray() + byteArrayOf(0, 0, 0, 1) + ByteArray(28 + 40))
        assertEquals("wrong passphrase or damaged file",
            DeviceVault.restore(ctx, Uri.fromFile(damaged), "pw").getString("error"))
    }
}
