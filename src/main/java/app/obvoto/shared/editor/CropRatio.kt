/*
 * Crop presets with aspect sizes; the companion lists choose and order the presets offered for
 * photos and for videos.
 */
package app.obvoto.shared.editor

enum class CropRatio(
    val title: String,
    val width: Int = 0,
    val height: Int = 0
) {
    Free("Free"),
    Square("1:1", 1, 1),
    Portrait("4:5", 4, 5),
    Standard("4:3", 4, 3),
    Wide("16:9", 16, 9),
    Tall("9:16", 9, 16),
    PortraitTwoThree("2:3", 2, 3);

    /**
     * Free keeps the default height 0, so its ratio is null; Portrait gives 4 / 5 = 0.8.
     */
    val ratio: Float? get() = if (height == 0) null else width.toFloat() / height

    companion object {
        val photo = listOf(Free, Square, Portrait, Standard, Wide)
        val video = listOf(Wide, Tall, Square, PortraitTwoThree, Portrait, Free)
    }
}
