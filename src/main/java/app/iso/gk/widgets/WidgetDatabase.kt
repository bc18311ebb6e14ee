/*
 * Hilt entry point through which widget code obtains the GalleryDatabase from the singleton
 * component.
 */
package app.iso.gk.widgets

import app.iso.gk.database.GalleryDatabase

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

@EntryPoint
@InstallIn(SingletonComponent::class)
internal interface WidgetDatabase {
    fun database(): GalleryDatabase
}
