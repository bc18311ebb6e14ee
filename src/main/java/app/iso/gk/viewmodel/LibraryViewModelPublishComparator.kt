/*
 * Orders media items by dateModified with the newest first, because b is compared before a.
 */
package app.iso.gk.viewmodel

import app.iso.gk.model.MediaItemObj

class LibraryViewModelPublishComparator : Comparator<MediaItemObj> {
    override fun compare(a: MediaItemObj, b: MediaItemObj): Int =
        compareValues(b.dateModified, a.dateModified)
}
