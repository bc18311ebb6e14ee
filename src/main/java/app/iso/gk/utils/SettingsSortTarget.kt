/*
 * Enumerates seven fixed sort targets, kept in declaration order.
 */
package app.iso.gk.utils

enum class SettingsSortTarget { LIBRARY, MUSIC, ALBUMS, FAVORITES, OPENED_ALBUM, FILES, RECYCLE_BIN }
