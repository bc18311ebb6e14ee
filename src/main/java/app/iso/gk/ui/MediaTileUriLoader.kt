/*
 * Works out which URI a history tile should show, or null when there is none to open.
 */
package app.iso.gk.ui

import android.content.Context
import android.net.Uri

import java.io.File

import org.json.JSONObject

/**
 * Permanently deleted entries give null. Deleted entries use "recycleKey" and only count when that
 * key is stored in "recycle_origins". A leading "/" means a file path. A URI is returned only if
 * it opens for reading.
 */
internal class MediaTileUriLoader(private val deleted: Boolean, private val permanent: Boolean, private val data: JSONObject, private val activity: DuplicateHistoryActivity) : suspend () -> Uri? { override suspend operator fun invoke(): Uri? { if (deleted && permanent) return null; val raw = data.optString(if (deleted) "recycleKey" else "uri"); val recycleSafe = !deleted || activity.getSharedPreferences("recycle_origins", Context.MODE_PRIVATE).contains(raw); val uriValue = if (raw.startsWith("/")) Uri.fromFile(File(raw)) else Uri.parse(raw); return if (recycleSafe && raw.isBlank()) null else if (recycleSafe) runCatching { activity.contentResolver.openAssetFileDescriptor(uriValue, "r")?.use { uriValue } }.getOrNull() else null } }
