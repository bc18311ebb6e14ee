/*
 * Declares a top-level string key constant, compiled into the MediaItemObjKt class.
 */
@file:JvmName("MediaItemObjKt")

package app.iso.gk.model

const val MEDIA_KEY = "MediaKey"
