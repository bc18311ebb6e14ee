/*
 * Lists the selectable profile avatars, each with a stable id, a display name and a drawable
 * resource, and looks up the drawable for a stored id.
 */
package app.iso.gk.utils

import app.iso.gk.R

object ProfileAvatars {
    data class Choice(val id: String, val name: String, val drawable: Int)

    val choices = listOf(
        Choice("app", "obvoTo", R.mipmap.ic_launcher),
        Choice("person", "Classic", R.drawable.ic_profile),
        Choice("cat", "Cat", R.drawable.avatar_cat),
        Choice("fox", "Fox", R.drawable.avatar_fox),
        Choice("robot", "Robot", R.drawable.avatar_robot),
        Choice("astronaut", "Explorer", R.drawable.avatar_astronaut),
        Choice("panda", "Panda", R.drawable.avatar_panda),
        Choice("owl", "Owl", R.drawable.avatar_owl),
        Choice("alien", "Alien", R.drawable.avatar_alien),
        Choice("lion", "Lion", R.drawable.avatar_lion),
        Choice("headphones", "Music fan", R.drawable.avatar_headphones)
    )

    /**
     * An unknown or stale id falls back to ic_profile, the same drawable used by the "person"
     * choice.
     */
    fun drawable(id: String): Int = choices.firstOrNull { it.id == id }?.drawable ?: R.drawable.ic_profile
}
