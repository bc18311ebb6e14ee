package app.iso.gk.utils

object AlbumSearchScope {
    // True when the path or one of its parent folders is among the roots
    fun contains(path:String?,roots:Set<String>)=
        generateSequence(path?.trimEnd('/')?.takeIf(String::isNotEmpty)){it.substringBeforeLast('/',"").takeIf(String::isNotEmpty)}
            .any(roots::contains)
}
