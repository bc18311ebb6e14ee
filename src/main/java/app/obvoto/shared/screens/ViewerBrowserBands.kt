package app.obvoto.shared.screens

data class ViewerBrowserBands(
    val header: Int,
    val content: Int,
    val footer: Int,
) {
    val footerTop: Int
        get() = header + content

    companion object {
        // The header is clamped to the height first; the footer gets what is left.
        fun measure(height: Int, header: Int, footer: Int): ViewerBrowserBands {
            val top = header.coerceIn(0, height)
            // Example: height 100, header 120 and footer 30 give header 100, footer 0 and content
            // 0. Content is never negative.
            val bottom = footer.coerceIn(0, height - top)
            return ViewerBrowserBands(
                header = top,
                content = height - top - bottom,
                footer = bottom,
            )
        }
    }
}
