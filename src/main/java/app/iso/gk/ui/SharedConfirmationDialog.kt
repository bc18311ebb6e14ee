/*
 * Shows Compose dialogs over an Activity by adding a tagged ComposeView to the activity's content
 * root and removing it again when the dialog closes. Each show wrapper passes a composable to
 * showSharedDialog, which delegates to openSharedDialog. That function builds the host view, a
 * one-shot close function and, when an owner is given, a lifecycle observer that closes the dialog
 * on destroy. Every wrapper runs its result callback only when close() returns true, so a repeated
 * tap or a dialog already closed by lifecycle destruction does not run the action twice.
 * SharedActivityTheme and SharedAndroidTheme map the view theme's Material attributes onto a
 * Material 3 color scheme and typography.
 */
package app.iso.gk.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.iso.gk.R
import app.obvoto.shared.controls.ActionMenuSheet
import app.obvoto.shared.controls.ChoiceDialog
import app.obvoto.shared.controls.ConfirmationDialog
import app.obvoto.shared.controls.LinkEntryDialog
import app.obvoto.shared.controls.TextEntryDialog
import app.obvoto.shared.controls.TrackSelectionDialog
import app.obvoto.shared.controls.withSharedSecondaryActions
import app.obvoto.shared.screens.RecyclePurgeConfirmation
import com.google.android.material.color.MaterialColors
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

/**
 * A non-null tag makes a second call a no-op while a dialog with that tag is still attached,
 * because openSharedDialog looks for a view with that tag under the content root.
 */
internal fun showSharedConfirmation(
    activity: Activity,
    title: String,
    message: String,
    confirmLabel: String,
    dismissLabel: String = "Cancel",
    owner: LifecycleOwner? = null,
    tag: String? = null,
    onConfirm: () -> Unit
) = showSharedDialog(activity, owner, tag) { close ->
    ConfirmationDialog(
        title = title,
        message = message,
        confirmLabel = confirmLabel,
        onConfirm = {
            if (close()) onConfirm()
        },
        onDismiss = { close() },
        dismissLabel = dismissLabel
    )
}

/**
 * The fixed tag allows only one purge confirmation at a time, and its labels come from the
 * platform's ok and cancel strings.
 */
internal fun showSharedRecyclePurgeConfirmation(
    activity: Activity,
    owner: LifecycleOwner,
    title: String,
    totalSize: String,
    onConfirm: () -> Unit
) = showSharedDialog(activity, owner, "recycle-purge-confirmation") { close ->
    RecyclePurgeConfirmation(
        title = title,
        totalSize = totalSize,
        confirmLabel = activity.getString(android.R.string.ok),
        onConfirm = {
            if (close()) onConfirm()
        },
        onDismiss = { close() },
        dismissLabel = activity.getString(android.R.string.cancel)
    )
}

/**
 * No owner is passed, so this dialog closes only through its own buttons or when the activity's
 * view tree lifecycle is destroyed.
 */
internal fun showSharedNameDialog(
    activity: Activity,
    title: String,
    initial: String,
    onSave: (String) -> Unit
) = showSharedDialog(activity) { close ->
    TextEntryDialog(
        title = title,
        initial = initial,
        onDismiss = { close() },
        onSave = { name ->
            if (close()) onSave(name)
        }
    )
}

/**
 * The owner is not passed to showSharedDialog; it is only watched by the DisposableEffect inside
 * the composition. The dialog stays open while the suspending onSave runs and shows a failure
 * inline instead of closing.
 */
internal fun showSharedValidatedNameDialog(
    activity: Activity,
    owner: LifecycleOwner,
    title: String,
    initial: String,
    label: String,
    confirmLabel: String,
    onSave: suspend (String) -> Unit,
    onSaved: () -> Unit,
    errorMessage: (Exception) -> String
) = showSharedDialog(activity) { close ->
    var saving by remember { mutableStateOf(false) }
    // Holds the message shown as externalError; it is cleared on each edit and at the start of
    // each new save attempt.
    var error by remember { mutableStateOf<String?>(null) }
    // This scope belongs to the composition, so disposing it in close() cancels a save that is
    // still running.
    val scope = rememberCoroutineScope()
    // Registers the destroy observer for as long as this composition lives and removes it in
    // onDispose.
    DisposableEffect(owner) {
        val observer = object : DefaultLifecycleObserver {
            override fun onDestroy(lifecycleOwner: LifecycleOwner) {
                close()
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    TextEntryDialog(
        title = title,
        initial = initial,
        label = label,
        confirmLabel = confirmLabel,
        onDismiss = { close() },
        onSave = { name ->
            if (!saving) {
                saving = true
                error = null
                scope.launch {
                    try {
                        onSave(name)
                        // onSaved runs only after onSave returns without throwing and this call
                        // actually closed the dialog.
                        if (close()) onSaved()
                    } catch (cancellation: CancellationException) {
                        // Rethrows cancellation, which happens when the composition is disposed
                        // mid-save, so it is never shown as an error message.
                        throw cancellation
                    } catch (exception: Exception) {
                        error = errorMessage(exception)
                    } finally {
                        // Resets the flag on success and on failure, so the user can retry after
                        // an error.
                        saving = false
                    }
                }
            }
        },
        saving = saving,
        externalError = error,
        onEdit = { error = null },
    )
}

/**
 * isValid accepts the input only when NoteLinks.urls returns a list whose single element equals
 * the whole input. Input that yields no match, several matches or a match differing from the input
 * is rejected.
 */
internal fun showSharedLinkDialog(
    activity: Activity,
    onAdd: (String) -> Unit
) = showSharedDialog(activity) { close ->
    LinkEntryDialog(
        onDismiss = { close() },
        onAdd = { url ->
            if (close()) onAdd(url)
        },
        isValid = { url -> NoteLinks.urls(url) == listOf(url) }
    )
}

/**
 * Labels and callbacks come from the same pairs, so index i always maps to the action shown at i.
 * Icons are looked up by that same index, so a non-null icons list needs at least as many entries
 * as actions.
 */
internal fun showSharedActionSheet(
    activity: Activity,
    title: String,
    actions: List<Pair<String, () -> Unit>>,
    icons: List<Int>? = null
) = showSharedDialog(activity) { close ->
    ActionMenuSheet(
        title = title,
        labels = actions.map { it.first },
        onDismiss = { close() },
        onSelect = { index ->
            if (close()) actions[index].second()
        },
        closeIcon = {},
        icon = icons?.let { iconResources ->
            { index, modifier ->
                Icon(
                    painter = painterResource(iconResources[index]),
                    contentDescription = null,
                    modifier = modifier,
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    )
}

/**
 * Discards the close function returned by openSharedDialog, so callers close the dialog only
 * through the function passed to content.
 */
internal fun showSharedDialog(
    activity: Activity,
    owner: LifecycleOwner? = null,
    tag: String? = null,
    content: @Composable (close: () -> Boolean) -> Unit
) {
    openSharedDialog(activity, owner, tag, content)
}

// Returns a close function that reports whether it actually closed the dialog, or null if nothing was shown.
internal fun openSharedDialog(
    activity: Activity,
    owner: LifecycleOwner? = null,
    tag: String? = null,
    content: @Composable (close: () -> Boolean) -> Unit
): (() -> Boolean)? {
    // Returns null, showing nothing, when the activity or the owner is already going away, or when
    // a dialog with the same tag is already attached.
    if (activity.isFinishing || activity.isDestroyed) return null
    if (owner?.lifecycle?.currentState == Lifecycle.State.DESTROYED) return null
    val root = activity.findViewById<ViewGroup>(android.R.id.content)
    if (tag != null && root.findViewWithTag<View>(tag) != null) return null
    val host = ComposeView(activity).apply {
        // This tag is what the findViewWithTag check above finds on a later call.
        this.tag = tag
    }
    // Makes close idempotent: the first call returns true and tears down, later calls return false
    // and do nothing.
    var closed = false
    var removeObserver: (() -> Unit)? = null
    fun close(): Boolean {
        if (closed) return false
        closed = true
        // Unregisters the owner observer first so a closed dialog is no longer kept in the owner's
        // observer list.
        removeObserver?.invoke()
        host.disposeComposition()
        root.removeView(host)
        return true
    }
    if (owner != null) {
        val observer = object : DefaultLifecycleObserver {
            override fun onDestroy(lifecycleOwner: LifecycleOwner) {
                close()
            }
        }
        owner.lifecycle.addObserver(observer)
        removeObserver = { owner.lifecycle.removeObserver(observer) }
    }
    // The composition is also disposed when the activity's view tree lifecycle is destroyed, even
    // if close() never runs.
    host.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
    host.setContent {
        SharedActivityTheme(activity) {
            content(::close)
        }
    }
    // The host view takes only a 1 by 1 pixel area of the content root.
    root.addView(host, ViewGroup.LayoutParams(1, 1))
    // Returns the same close function that the content receives, so an outside caller and the
    // dialog share one closed flag.
    return ::close
}

/**
 * Overload with no preselected choice.
 */
internal fun showSharedChoiceDialog(
    activity: Activity,
    title: String,
    choices: List<String>,
    onSelect: (Int) -> Unit
) = showSharedChoiceDialog(activity, title, choices, null, onSelect)

/**
 * Inside onSelect, selectedIndex is the tapped index and shadows the parameter, which only sets
 * the initial selection.
 */
internal fun showSharedChoiceDialog(
    activity: Activity,
    title: String,
    choices: List<String>,
    selectedIndex: Int?,
    onSelect: (Int) -> Unit
) = showSharedDialog(activity) { close ->
    ChoiceDialog(
        title = title,
        choices = choices,
        onSelect = { selectedIndex ->
            if (close()) onSelect(selectedIndex)
        },
        onDismiss = { close() },
        selectedIndex = selectedIndex
    )
}

internal fun showSharedTrackSelectionDialog(
    activity: Activity,
    title: String,
    tracks: List<String>,
    initialSelection: Set<Int>,
    onSave: (Set<Int>) -> Unit
) = showSharedDialog(activity) { close ->
    TrackSelectionDialog(
        title = title,
        tracks = tracks,
        initialSelection = initialSelection,
        onDismiss = { close() },
        onSave = { selected ->
            if (close()) onSave(selected)
        }
    )
}

@Composable
internal fun SharedActivityTheme(
    activity: Activity,
    content: @Composable () -> Unit
) {
    // The content root serves as the anchor, so theme attributes resolve against the activity's
    // view theme.
    val anchor = activity.findViewById<View>(android.R.id.content)
    SharedAndroidTheme(anchor, content)
}

@Composable
internal fun SharedAndroidTheme(
    anchor: View,
    content: @Composable () -> Unit
) {
    // A throwaway TextView supplies the default text color as the fallback for the two text colors
    // and the typeface for every text style.
    val textMeasure = TextView(anchor.context)
    val onSurface = Color(MaterialColors.getColor(anchor, R.attr.colorOnSurface, textMeasure.currentTextColor))
    val onSurfaceVariant = Color(MaterialColors.getColor(anchor, R.attr.colorOnSurfaceVariant, textMeasure.currentTextColor))
    val fontFamily = FontFamily(textMeasure.typeface)
    // These lookups pass no default, so MaterialColors.getColor throws when the theme lacks the
    // attribute.
    val primary = Color(MaterialColors.getColor(anchor, R.attr.colorPrimary))
    val surface = Color(MaterialColors.getColor(anchor, R.attr.colorSurface))
    // surfaceContainerHigh reuses surface; color roles not set here keep the lightColorScheme
    // defaults before withSharedSecondaryActions is applied.
    val colorScheme = withSharedSecondaryActions(
        lightColorScheme(
            primary = primary,
            onPrimary = Color(MaterialColors.getColor(anchor, R.attr.colorOnPrimary)),
            surface = surface,
            onSurface = onSurface,
            surfaceVariant = Color(MaterialColors.getColor(anchor, R.attr.colorSurfaceVariant)),
            onSurfaceVariant = onSurfaceVariant,
            outline = Color(MaterialColors.getColor(anchor, R.attr.colorOutline)),
            surfaceContainerHigh = surface
        )
    )
    // Only five text styles are replaced; all other styles keep the Typography defaults.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography(
            bodyLarge = TextStyle(fontSize = 16.sp, fontFamily = fontFamily),
            bodyMedium = TextStyle(fontSize = 16.sp, fontFamily = fontFamily),
            bodySmall = TextStyle(fontSize = 12.sp, fontFamily = fontFamily),
            headlineSmall = TextStyle(fontSize = 20.sp, fontFamily = fontFamily),
            labelLarge = TextStyle(fontSize = 14.sp, fontFamily = fontFamily)
        )
    ) {
        // Makes onSurface the default content color for text and icons that set no color of their
        // own.
        CompositionLocalProvider(LocalContentColor provides onSurface) {
            content()
        }
    }
}
