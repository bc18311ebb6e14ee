/*
 * Binds ForwardGridAdapter to an AlbumAdapter source, labelled "AlbumsForwardLoop".
 */
package app.iso.gk.adapter

class ForwardAlbumAdapter(source: AlbumAdapter, initialPasses: Int = 1) :
    ForwardGridAdapter<AlbumAdapter>(source, "AlbumsForwardLoop", initialPasses)
