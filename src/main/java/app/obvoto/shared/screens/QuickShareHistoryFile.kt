/*
 * Pairs one listed file's QuickShareFileState with an optional path and preview string.
 */
package app.obvoto.shared.screens

import app.obvoto.shared.controls.QuickShareFileState

data class QuickShareHistoryFile(
    val state: QuickShareFileState,
    val path: String = "",
    val preview: String = "",
)
