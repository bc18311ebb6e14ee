/*
 * Converts options to JSON with the keys both read functions accept.
 */
@file:JvmName("SyncOptionsJsonKt")

package app.iso.gk.sync

import org.json.JSONObject

fun SyncOptions.json() = JSONObject(saved())
