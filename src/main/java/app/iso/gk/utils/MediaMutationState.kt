/*
 * Moves the hidden and excluded flags from an old media id to a new one. In each stored set, the
 * new id is added before the old one is removed.
 */
package app.iso.gk.utils

import android.content.Context

fun remapVisibilityAfterMutation(context: Context, oldId: Long, newId: Long) {
  // Equal ids leave the sets untouched.
  if (oldId == newId) return
  val hiddenIds = SettingsSharedPrefs.getHiddenMediaIds(context)
  if (hiddenIds.contains(oldId.toString())) {
    SettingsSharedPrefs.addHiddenMediaIds(listOf(newId), context)
    SettingsSharedPrefs.removeHiddenMediaIds(listOf(oldId), context)
  }
  val excludedIds = SettingsSharedPrefs.getExcludedMediaIds(context)
  if (excludedIds.contains(oldId.toString())) {
    SettingsSharedPrefs.addExcludedMediaIds(listOf(newId), context)
    SettingsSharedPrefs.removeExcludedMediaIds(listOf(oldId), context)
  }
}
