/*
 * Renders a scrollable form for choosing folders and running an empty-folder scan, drawn entirely
 * from an EmptyFoldersContentState and coloured by an EmptyFoldersStyle. The caller owns the
 * state: controls only read it, and changes reach the state only through the caller's handling of
 * the callbacks. The busy flag drives most of the layout, locking list editing, showing a spinner
 * and offering Stop. Every button goes through the private action helper so all share one shape,
 * size and disabled look.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsToggleRow

/** Composes the empty-folder form; every action is delegated to the given callbacks. */
@Composable
fun EmptyFoldersContent(
    state: EmptyFoldersContentState,
    style: EmptyFoldersStyle,
    onAdd: () -> Unit,
    onRemove: (String) -> Unit,
    onMarkers: (Boolean) -> Unit,
    onScan: () -> Unit,
    onRecycle: () -> Unit,
    onStop: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp, 8.dp, 16.dp, 20.dp),
    onHistory: (() -> Unit)? = null,
    onSystemAdd: (() -> Unit)? = null,
    selectionHint: String = "Add as many folders as you need. Android's system folder picker adds " +
        "one folder at a time; your list is saved.",
    safetyNote: String = "Each selected top folder is kept. Text documents, videos, other files and " +
        "protected folders are not removed. Folders and markers go to Recycle Bin; empty folders " +
        "usually reclaim very little space.",
) = Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(contentPadding)) {
    // Shown only when onHistory is supplied, and it stays enabled even while busy.
    onHistory?.let { action(style, "History", onClick = it) }
    if (state.folders.isEmpty()) BasicText("No folders selected", style = style.text)
    // Each row shows the selection's label but removes by its id, so two folders with the same
    // label stay distinct.
    state.folders.forEach { selection -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        BasicText(
            selection.label,
            style = style.text.copy(fontSize = 15.sp),
            modifier = Modifier.weight(1f).padding(vertical = 10.dp),
        )
        // BasicText does not react to the button's enabled flag, so the glyph is dimmed to 0.38
        // alpha by hand while busy.
        IconButton(
            { onRemove(selection.id) },
            Modifier.size(48.dp).semantics { contentDescription = "Remove ${selection.label} from list" },
            enabled = !state.busy,
        ) { BasicText(
            "×",
            style = style.text.copy(fontSize = 24.sp, color = style.text.color.copy(alpha = if (state.busy) .38f else 1f)),
        ) }
    } }
    action(style, "Add folder", enabled = !state.busy, onAdd)
    // Offered only when the caller supplies onSystemAdd; it is locked while busy, like Add folder.
    onSystemAdd?.let { action(style, "Add folder from system Files", enabled = !state.busy, it) }
    BasicText(selectionHint, style = style.text)
    // The toggle shows state.markers and forwards changes via onMarkers, so it flips only after
    // the caller updates the state.
    SettingsToggleRow(
        "Include folders containing only an empty .nomedia marker",
        state.markers,
        !state.busy,
        style.text,
        style.primary,
        style.onPrimary,
        style.surface,
        style.outline,
        style.outline,
        onChange = onMarkers,
    )
    BasicText(safetyNote, modifier = Modifier.padding(vertical = 12.dp), style = style.text)
    // The spinner appears in the same pass that replaces Move to Recycle Bin with Stop.
    if (state.busy) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = style.primary)
    }
    // Always composed, even when empty; the polite live region lets screen readers announce new
    // status text without interrupting.
    BasicText(
        state.status,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        style = style.text.copy(fontSize = 16.sp),
    )
    // Needs enabled, not busy and at least one folder; for example, enabled with no folders leaves
    // the button disabled.
    action(style, "Run scan", enabled = state.enabled && !state.busy && state.folders.isNotEmpty(), onScan)
    // Unlike Run scan, this button is left out rather than disabled when its conditions fail.
    if (state.enabled && !state.busy && state.canRecycle) action(style, "Move to Recycle Bin", onClick = onRecycle)
    if (state.busy) action(style, "Stop", onClick = onStop)
    // With three preview lines and remaining 5, this prints the three lines, then "… and 5 more".
    if (state.preview.isNotEmpty() || state.remaining > 0) BasicText(
        state.preview.joinToString("\n") +
            if (state.remaining > 0) "\n… and ${state.remaining} more" else "",
        modifier = Modifier.padding(vertical = 16.dp),
        style = style.text.copy(fontSize = 14.sp),
    )
}

/**
 * A disabled label is drawn at 0.38 alpha of onButton, matching the dimming used for the remove
 * glyph.
 */
@Composable
private fun action(style: EmptyFoldersStyle, label: String, enabled: Boolean = true, onClick: () -> Unit) =
    Button(
        onClick,
        Modifier.fillMaxWidth().padding(vertical = 6.dp).heightIn(min = 44.dp),
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(style.button, style.onButton),
    ) { BasicText(
        label,
        style = style.text.copy(color = style.onButton.copy(alpha = if (enabled) 1f else .38f), fontSize = 16.sp),
    ) }
