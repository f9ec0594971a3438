/*
 * Stand-in for the phone's Downloads (MediaStore, authority "media"), which Robolectric lacks:
 * insert creates the file at RELATIVE_PATH/DISPLAY_NAME under a folder on disk, openFile opens it.
 */
package net.obraro.sinote.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class DownloadsProvider : ContentProvider() {
    companion object {
        /** The folder on disk; a label such as "Download/Sinote/x.zip" is a path below it. */
        fun root(ctx: Context) = File(ctx.cacheDir, "downloads")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val rel = values!!.getAsString(MediaStore.Downloads.RELATIVE_PATH) + "/" +
            values.getAsString(MediaStore.Downloads.DISPLAY_NAME)
        File(root(context!!), rel).apply { parentFile!!.mkdirs() }.createNewFile()
        return uri.buildUpon().appendPath(rel).build()
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(root(context!!), uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
