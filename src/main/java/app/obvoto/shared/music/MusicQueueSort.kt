package app.obvoto.shared.music

/** Orderings available for music queue entries. */
enum class MusicQueueSort { Original, TitleAscending, TitleDescending, Duration }
