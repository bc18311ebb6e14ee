/*
 * Renders a stateless screen for editing a set of named text values: a header, a square artwork
 * slot, a cover-picking button, one single-line field per entry in fields, a status message, an
 * optional progress bar and a save button. The caller owns all data: values supplies each field's
 * text, and edits leave only through onChange, so nothing shows a change until the caller writes
 * it back into values. The only local state is the cover button's focus requester and its brief
 * scale emphasis, driven by focusCover once busy is false.
 */
package app.obvoto.shared.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.ScreenHeader
import kotlinx.coroutines.delay

@Composable
fun MusicTagsContent(
    title: String,
    description: String,
    fields: List<Pair<String, String>>,
    values: Map<String, String>,
    busy: Boolean,
    loaded: Boolean,
    supported: Boolean,
    saving: Boolean,
    progress: Int,
    total: Int,
    message: String,
    onChange: (String, String) -> Unit,
    onChooseCover: () -> Unit,
    onSave: () -> Unit,
    close: @Composable () -> Unit,
    artwork: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    focusCover: Boolean = false,
) {
    // Remembered so the same requester stays attached to the cover button across recompositions;
    // the effect below uses it to move focus there.
    val coverFocus = remember { FocusRequester() }
    var emphasize by remember { mutableStateOf(false) }
    // Animates between 1f and 1.05f whenever emphasize flips, so the 200 ms pulse below grows and
    // shrinks smoothly rather than jumping.
    val scale by animateFloatAsState(targetValue = if (emphasize) 1.05f else 1f)
    // Keyed on both flags, so a focusCover request made while busy is held until busy turns false,
    // and only then focuses and pulses the button.
    LaunchedEffect(focusCover, busy) {
        if (focusCover && !busy) {
            coverFocus.requestFocus()
            // Briefly enlarge the cover button so the arrival of focus is visible.
            emphasize = true
            delay(200)
            emphasize = false
        }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            // Scrolling keeps all fields and the save button reachable.
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader(
            title = title,
            titleStyle = MaterialTheme.typography.headlineSmall.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 22.sp,
            ),
        ) { close() }
        // Fixed 200 dp square, centred even though the column aligns children to the start; the
        // caller's artwork fills this slot.
        Box(
            modifier = Modifier.size(200.dp).align(Alignment.CenterHorizontally),
            contentAlignment = Alignment.Center,
        ) { artwork() }
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = onChooseCover,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                .focusRequester(coverFocus)
                .graphicsLayer { scaleX = scale; scaleY = scale },
            enabled = !busy && supported,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.secondary,
                contentColor = MaterialTheme.colorScheme.onSecondary,
            ),
        ) { Text("选择专辑封面") }
        Text(text = description, modifier = Modifier.padding(top = 10.dp, bottom = 6.dp))
        // Each pair is (key, label): the key looks up the text in values and is passed back to
        // onChange, while the label is both the visible label and the accessibility description.
        // List order is display order.
        fields.forEach { (key, label) ->
            OutlinedTextField(
                value = values[key].orEmpty(),
                onValueChange = { if (it.length <= 512) onChange(key, it) },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp).semantics { contentDescription = label },
                enabled = !busy,
                label = { Text(label) },
                singleLine = true,
            )
        }
        Text(
            text = message,
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp).semantics { liveRegion = LiveRegionMode.Polite },
        )
        if (busy) {
            // Determinate progress while saving, indeterminate while loading.
            if (saving) {
                // Fraction is progress over total, with total floored at 1; for example 3 of 10
                // gives 0.3, and total 0 gives 0 instead of a division by zero.
                LinearProgressIndicator(progress = { progress.toFloat() / total.coerceAtLeast(1) }, modifier = Modifier.fillMaxWidth())
            } else {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
        // Saving is offered only when supported, and enabled only after loading has finished and
        // nothing is busy.
        if (supported) Button(onClick = onSave, modifier = Modifier.fillMaxWidth(), enabled = !busy && loaded) { Text("完成") }
    }
}
