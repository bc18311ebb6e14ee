/*
 * Renders a cache-cleaning screen in one of two modes, chosen by whether state.result is set: a
 * centered, scrollable report of a finished cleanup, or a working view with a summary header,
 * progress, a select-all checkbox, a lazy list of apps and a run button. Every shown value is read
 * from the state object and every user action is sent out through the callback lambdas, so the
 * screen keeps no state of its own beyond scroll position. Text goes through label and buttons
 * through action, both coloured from the style object.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.obvoto.shared.controls.SettingsCheckboxRow

@Composable fun CacheCleanerContent(
    state: CacheCleanerContentState, style: CacheCleanerStyle, onAll: (Boolean) -> Unit, onApp: (String) -> Unit,
    onRun: () -> Unit, onSpeed: () -> Unit, onNewCleanup: () -> Unit, onDone: () -> Unit,
    icon: @Composable (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val result = state.result
    // A non-null result takes precedence, so the header, app list and run button are not composed
    // at all while the report is shown.
    if (result != null) Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        label(style, result.title, 28, Modifier.fillMaxWidth().padding(vertical = 10.dp), bold = true, centered = true)
        label(style, result.bytes, 36, Modifier.fillMaxWidth().padding(vertical = 10.dp), centered = true)
        // A blank lifetime line is skipped entirely rather than leaving an empty padded gap.
        if (result.lifetime.isNotBlank()) label(style, result.lifetime, 20, Modifier.fillMaxWidth().padding(vertical = 10.dp), centered = true)
        label(style, result.details, 16, Modifier.fillMaxWidth().padding(vertical = 10.dp), centered = true)
        label(style, result.explanation, 13, Modifier.fillMaxWidth().padding(vertical = 10.dp), centered = true)
        action(style, "New cleanup", onClick = onNewCleanup)
        action(style, "Done", outlined = true, onClick = onDone)
    } else Column(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp)) {
            label(style, state.summary, 28, bold = true)
            label(style, state.detail, 13)
            // The speed button appears only when its text is non-blank; whether it responds to
            // taps is controlled separately by speedEnabled.
            if (state.speed.isNotBlank()) action(style, state.speed, enabled = state.speedEnabled, outlined = true, onClick = onSpeed)
            // The polite live region lets accessibility services announce status changes without
            // interrupting current speech.
            label(style, state.status, 14, Modifier.padding(top = 8.dp, bottom = 4.dp).semantics { liveRegion = LiveRegionMode.Polite })
            // Scanning shows an indeterminate bar. Running shows done divided by total, with total
            // raised to at least 1 so that zero does not divide, and the result clamped into 0 to
            // 1. For example, 3 of 12 gives 0.25 and 7 of 5 gives 1.0.
            if (state.scanning) LinearProgressIndicator(Modifier.fillMaxWidth().height(4.dp), color = style.primary)
            else if (state.running) LinearProgressIndicator({ (state.done.toFloat() / state.total.coerceAtLeast(1)).coerceIn(0f, 1f) }, Modifier.fillMaxWidth().height(4.dp), color = style.primary)
            SettingsCheckboxRow("Select all", state.allSelected, state.allEnabled, style.text, style.primary, style.onPrimary, style.outline, onChange = onAll)
        }
        // The weight lets the list take all height left between the header and the run button.
        LazyColumn(Modifier.weight(1f).fillMaxWidth().semantics { contentDescription = "App cache inventory" }) {
            // Keying by id keeps rows tied to their apps across list changes, so ids must be
            // unique within state.apps. A row is tappable only when enabled, and the icon slot
            // draws its whole content.
            items(state.apps, key = { it.id }) { app ->
                Column(Modifier.fillMaxWidth().clickable(enabled = app.enabled) { onApp(app.id) }.padding(horizontal = 20.dp, vertical = 6.dp)) { icon(app.id) }
            }
        }
        // Sits outside the list, so the run button stays visible below it while the list scrolls.
        action(style, state.runLabel, enabled = state.runEnabled, modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp), onClick = onRun)
    }
}

/**
 * The size is given in sp, and the weight and alignment are chosen by the two flags over the
 * shared base text style.
 */
@Composable private fun label(style: CacheCleanerStyle, value: String, size: Int, modifier: Modifier = Modifier, bold: Boolean = false, centered: Boolean = false) =
    BasicText(value, modifier, style = style.text.copy(fontSize = size.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal, textAlign = if (centered) TextAlign.Center else TextAlign.Start))

/**
 * Outlined buttons get a 48dp minimum height and a bordered primary look, while filled buttons get
 * 56dp. Disabled text is dimmed to 0.38 alpha by hand because BasicText takes its colour only from
 * the style passed in.
 */
@Composable private fun action(style: CacheCleanerStyle, title: String, enabled: Boolean = true, outlined: Boolean = false, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    if (outlined) OutlinedButton(onClick, modifier.fillMaxWidth().heightIn(min = 48.dp), enabled, shape = shape, colors = ButtonDefaults.outlinedButtonColors(contentColor = style.primary), border = BorderStroke(1.dp, style.outline)) { BasicText(title, style = style.text.copy(color = style.primary.copy(alpha = if (enabled) 1f else .38f))) }
    else Button(onClick, modifier.fillMaxWidth().heightIn(min = 56.dp), enabled, shape = shape, colors = ButtonDefaults.buttonColors(containerColor = style.primary, contentColor = style.onPrimary)) { BasicText(title, style = style.text.copy(color = style.onPrimary.copy(alpha = if (enabled) 1f else .38f))) }
}
