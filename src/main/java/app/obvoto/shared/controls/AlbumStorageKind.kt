/*
 * Storage kinds, each carrying the readable label the badge announces to screen readers.
 */
package app.obvoto.shared.controls

enum class AlbumStorageKind(val label: String) {
    OBVOTO("obvoTo storage"),
    SD_CARD("SD card"),
    DRIVE("External drive"),
    CLOUD("Shared album"),
    DEVICE("Device storage"),
    PHOTOS("Apple Photos"),
}
