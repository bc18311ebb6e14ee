/*
 * Cache cleaner widget provider: a GalleryWidget constructed with "CacheCleaner".
 */
package app.iso.gk.widgets

class CacheCleanerWidget : GalleryWidget("CacheCleaner")
