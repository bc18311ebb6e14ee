/*
 * Extension helpers for the app's user-facing actions: short toasts, delete confirmations and a
 * color picker shown through the shared dialog helpers, plus building a UCrop crop intent and
 * reporting the cache size. Each dialog helper passes its Activity, the LifecycleOwner and a fixed
 * tag to the shared helper, and hands the caller's callback on to it.
 */
package app.iso.gk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.LifecycleOwner

import app.iso.gk.R
import app.iso.gk.model.MediaItemObj
import app.iso.gk.ui.showSharedConfirmation
import app.iso.gk.ui.showSharedDialog
import app.obvoto.shared.controls.EditorColorDialog

import com.google.android.material.color.MaterialColors
import com.yalantis.ucrop.UCrop

import java.io.File
import java.util.UUID

fun Context.showMessage(message: String) =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

fun Activity.showPermanentMediaDeleteDialog(
    mediaItem: MediaItemObj,
    owner: LifecycleOwner,
    onConfirm: () -> Unit
) {
    // A non-null nameRaw takes precedence, so the dialog shows it instead of name.
    val name = mediaItem.nameRaw ?: mediaItem.name
    showSharedConfirmation(
        activity = this,
        title = "Delete permanently?",
        message = name,
        confirmLabel = "Delete permanently",
        dismissLabel = getString(android.R.string.cancel),
        owner = owner,
        tag = "viewer-delete-confirmation",
        onConfirm = onConfirm
    )
}

fun Activity.showDeleteMedias(
    nrItems: Int,
    owner: LifecycleOwner,
    permanent: Boolean = false,
    onConfirm: () -> Unit
) {
    // The count picks the noun: 1 gives "1 item", while 0 or 3 give "0 items" or "3 items".
    val item = "$nrItems ${if (nrItems == 1) "item" else "items"}"
    val permanentVerb = if (permanent) "Permanently delete" else "Delete"
    // Non-permanent deletes show an empty message and the platform OK label, while permanent ones
    // get the Recycle Bin wording and label.
    showSharedConfirmation(
        activity = this,
        title = "$permanentVerb $item?",
        message = if (permanent) "These items will be permanently removed from the Recycle Bin." else "",
        confirmLabel = if (permanent) "Delete permanently" else getString(android.R.string.ok),
        dismissLabel = getString(android.R.string.cancel),
        owner = owner,
        tag = "grid-delete-confirmation",
        onConfirm = onConfirm
    )
}

fun Activity.showColorPickerDialog(
    @ColorInt initialColor: Int,
    owner: LifecycleOwner,
    notifyColor: (Int) -> Unit
) =
    showSharedDialog(this, owner, tag = "editor-color-dialog") { close ->
        EditorColorDialog(
            initialColor = androidx.compose.ui.graphics.Color(initialColor),
            confirmLabel = getString(android.R.string.ok),
            cancelLabel = getString(android.R.string.cancel),
            onDismiss = remember(close) { { close() } },
            onConfirm = remember(initialColor, close, notifyColor) {
                { color ->
                    val selected = color.toArgb()
                    // The callback fires only when close() returns true and the chosen ARGB value
                    // differs from initialColor, so confirming the unchanged color notifies
                    // nothing.
                    if (close() && selected != initialColor) {
                        notifyColor(selected)
                    }
                }
            }
        )
    }

/**
 * Get an intent to crop the image located at [uri]
 */
fun Context.getCropIntent(uri: Uri, cropWallpaper: Boolean = false): Intent {
    val options = UCrop.Options().apply {
        // Quality 100 with JPEG format uses the top JPEG setting, matching the .jpg destination
        // name.
        setCompressionQuality(100)
        setCompressionFormat(Bitmap.CompressFormat.JPEG)
        setStatusBarColor(Color.BLACK)
        setToolbarTitle("Crop image")
        // The controls are tinted from the theme's colorPrimary, falling back to the app's default
        // primary for whatever AppAppearance.dark reports.
        setActiveControlsWidgetColor(
            MaterialColors.getColor(
                this@getCropIntent,
                R.attr.colorPrimary,
                AppAppearance.defaultPrimary(this@getCropIntent, AppAppearance.dark(this@getCropIntent))
            )
        )
        setFreeStyleCropEnabled(true)
        // Wallpaper crops get a fixed 9:16 ratio on top of freestyle cropping.
        if (cropWallpaper) withAspectRatio(9f, 16f)
    }
    // A random UUID name gives each crop its own file in cacheDir, and this function never deletes
    // it.
    val destUri = Uri.fromFile(File(cacheDir, "${UUID.randomUUID()}.jpg"))
    return UCrop.of(uri, destUri)
        .withOptions(options)
        .getIntent(this)
}

/**
 * Returns cache directory size as a string in MB
 */
fun Context.getCacheSize() = "${FileUtil.getFolderSize(cacheDir) / 1048576} MB"
