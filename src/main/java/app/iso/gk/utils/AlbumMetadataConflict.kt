package app.iso.gk.utils

import java.io.IOException

/**
 * Thrown when album settings changed before an update could be applied.
 */
class AlbumMetadataConflict : IOException("Album settings changed; refresh before applying this update")
