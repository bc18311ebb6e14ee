/*
 * A callback that delivers a chosen emoji string to its receiver.
 */
package app.iso.gk.utils

interface EmojiListener {
    fun onEmojiClicked(emoji: String)
}
