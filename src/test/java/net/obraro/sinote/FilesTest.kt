/*
 * Tests the paths from the vault out to shared storage: zip export and backups into Downloads, and
 * mirroring into a document tree. Both providers are registered before each test;
 * DownloadsProvider takes the authority "media", so writes aimed at MediaStore land in a folder on
 * disk. The labels returned are paths relative to the provider roots, which the tests turn back
 * into files to read.
 */
package net.obraro.sinote

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.util.zip.ZipFile
import net.obraro.sinote.stubs.DownloadsProvider
import net.obraro.sinote.stubs.FolderProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    private fun memo(title: String) = DeviceVault.create(ctx, title, "memo", "private").getString("id")

    @Before
    fun providers() {
        Robolectric.setupContentProvider(DownloadsProvider::class.java, "media")
        Robolectric.setupContentProvider(FolderProvider::class.java, FolderProvider.AUTHORITY)
    }

    @Test
    fun exportZipPutsTheNoteBesideAssetsAndTranscripts() {
        val id = memo("Trip")
        DeviceVault.addMedia(ctx, id, "a.jpg", byteArrayOf(1), "", "", true)
        DeviceVault.appendRecording(ctx, id, org.json.JSONObject().put("markdown", "Hello"), null)
        val label = DeviceVault.exportZip(ctx, id)!!
        // The label is Download/Sinote/<stem>.zip, and the stem ends in the lowercased title and
        // the first six characters of the id.
        val stem = label.substringAfterLast('/').removeSuffix(".zip")
        assertTrue(label.startsWith("Download/Sinote/") && stem.endsWith("_trip_" + id.take(6)))
        val names = ZipFile(File(DownloadsProvider.root(ctx), label)).use { z -> z.entries().toList().map { it.name } }
        // All entries sit under one folder named like the stem: the note as <stem>.md, then assets
        // and transcripts.
        assertEquals(listOf("$stem/$stem.md", "$stem/assets/a.jpg", "$stem/transcripts/recording-1.json"), names)
    }

    @Test
    fun mirrorWritesNotesAndAssetsThenFollowsChanges() {
        val id = memo("Trip")
        DeviceVault.addMedia(ctx, id, "a.jpg", byteArrayOf(1), "", "", false)
        DeviceVault.addMedia(ctx, id, "b.jpg", byteArrayOf(2), "", "", false)
        DevicePrefs.setMirror(ctx, FolderProvider.tree(ctx))
        val picked = File(FolderProvider.root(ctx), "Sinote")
        // Places an a.jpg with different bytes in the mirror beforehand. The test expects
        // mirrorAll to leave it untouched and copy only b.jpg.
        File(picked, "private/assets/$id").mkdirs()
        File(picked, "private/assets/$id/a.jpg").writeBytes(byteArrayOf(9))

        assertEquals(1, DeviceVault.mirrorAll(ctx))
        assertEquals("Sinote", DeviceVault.folderName(ctx))
        // Mirrored notes are filed under the scope and the creation year, which is the first four
        // characters of created_at.
        val md = File(picked, "private/" + DeviceVault.get(ctx, id)!!.getString("created_at").take(4)).listFiles()!!.single()
        // Links in the mirrored note point up to assets/<id>/ instead of the vault's assets
        // folder.
        assertTrue(md.readText().contains("![a.jpg](../assets/$id/a.jpg)"))
        assertEquals(listOf(9.toByte()), File(picked, "private/assets/$id/a.jpg").readBytes().toList())
        assertEquals(listOf(2.toByte()), File(picked, "private/assets/$id/b.jpg").readBytes().toList())

        DeviceVault.saveNote(ctx, id, "# Trip\n\nchanged")
        val deadline = System.currentTimeMillis() + 10_000
        // Mirroring after a save happens in the background, so the test polls for up to ten
        // seconds instead of asserting at once.
        while (md.readText() != "# Trip\n\nchanged\n" && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("# Trip\n\nchanged\n", md.readText())
    }

    @Test
    fun backupRestoresDeletedMemosAndKeepsChangedOnes() {
        val gone = memo("Gone")
        val changed = memo("Changed")
        // With no mirror folder set, the backup goes to Downloads.
        val download = DeviceVault.backup(ctx, "secret")!!
        assertTrue(File(DownloadsProvider.root(ctx), download).length() > 0)

        DevicePrefs.setMirror(ctx, FolderProvider.tree(ctx))
        // With a mirror set, the backup goes into the tree under its Sinote folder.
        val label = DeviceVault.backup(ctx, "secret")!!
        assertTrue(label.startsWith("Sinote/sinote-backup-"))
        DeviceVault.delete(ctx, gone)
        DeviceVault.rename(ctx, changed, "Changed again")

        val uri = DocumentsContract.buildDocumentUriUsingTree(FolderProvider.tree(ctx), label)
        val result = DeviceVault.restore(ctx, uri, "secret")
        // Restore brings back the deleted memo and keeps the renamed memo's newer title, giving
        // one restored and one kept.
        assertEquals(1, result.getInt("restored"))
        assertEquals(1, result.getInt("kept"))
        assertEquals("Gone", DeviceVault.get(ctx, gone)!!.getString("title"))
        assertEquals("Changed again", DeviceVault.get(ctx, changed)!!.getString("title"))
        // The backup in Downloads, made before the folder was set, opens with the same passphrase.
        val fromDownloads = Uri.fromFile(File(DownloadsProvider.root(ctx), download))
        // Both memos exist now, so restoring the older backup keeps both.
        assertEquals(2, DeviceVault.restore(ctx, fromDownloads, "secret").getInt("kept"))
    }
}
