package net.obraro.sinote

import android.content.Context
import android.net.Uri

/**
 * The app's settings, kept in shared preferences: the server's base address (ending in "/"),
 * device mode, keep audio and the document-tree Uri of the mirror folder.
 */
object DevicePrefs {
    private const val PREFS = "sinote_prefs"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasServer(ctx: Context): Boolean = prefs(ctx).contains("server")

    fun server(ctx: Context): String = prefs(ctx).getString("server", null) ?: BuildConfig.BASE_URL

    fun setServer(ctx: Context, url: String) =
        prefs(ctx).edit().putString("server", if (url.endsWith("/")) url else "$url/").apply()

    fun deviceMode(ctx: Context): Boolean = prefs(ctx).getBoolean("device_mode", false)

    fun setDeviceMode(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("device_mode", on).apply()

    fun keepAudio(ctx: Context): Boolean = prefs(ctx).getBoolean("keep_audio", false)

    fun setKeepAudio(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("keep_audio", on).apply()

    fun mirror(ctx: Context): Uri? = prefs(ctx).getString("mirror", null)?.let { Uri.parse(it) }

    fun setMirror(ctx: Context, uri: Uri) = prefs(ctx).edit().putString("mirror", uri.toString()).apply()
}
