/*
 * Restores a recycled empty folder, asking the user to confirm first when a review record exists.
 * restoreEmptyFolderWithReview loads that record on the IO dispatcher. If there is none, it falls
 * straight through to RecycleAlbums.removeEmpty. Otherwise confirmEmptyFolderRestoreReview
 * suspends on the main thread while a bottom sheet is shown, and only a positive answer leads to
 * keepCurrentSettings being called with the same record.
 */
package app.iso.gk.utils

import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import app.obvoto.shared.screens.FolderRestoreReview
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Returns false only when the user declines the sheet; without a review record it returns whatever
 * removeEmpty reports. The IO blocks use the application context rather than the activity.
 */
suspend fun restoreEmptyFolderWithReview(activity: FragmentActivity, id: String): Boolean {
    val applicationContext = activity.applicationContext
    val review = withContext(Dispatchers.IO) {
        EmptyFolderRestoreRecovery.review(applicationContext, id)
    } ?: return withContext(Dispatchers.IO) {
        RecycleAlbums.removeEmpty(
            applicationContext,
            id,
            true
        )
    }

    // The record's path is passed in so the sheet's explanation text can name the folder.
    if (!confirmEmptyFolderRestoreReview(activity, review.path)) return false
    withContext(Dispatchers.IO) {
        EmptyFolderRestoreRecovery.keepCurrentSettings(applicationContext, review)
    }
    return true
}

/**
 * Runs on the main dispatcher because it builds views. It resolves true only through the
 * keep-settings action; every other way the sheet closes resolves false.
 */
suspend fun confirmEmptyFolderRestoreReview(
    activity: FragmentActivity,
    path: String
): Boolean = withContext(Dispatchers.Main.immediate) {
    // Both the confirm callback and the dismiss listener check isActive, so the continuation is
    // resumed at most once.
    suspendCancellableCoroutine<Boolean> { continuation ->
        val dialog = BottomSheetDialog(activity)
        val ui = GroupedMenuUi(activity)
        // Corner radius a Material button would use at 48dp height, in pixels
        val buttonRadius = MaterialButton(activity)
            .shapeAppearanceModel
            .topLeftCornerSize
            .getCornerSize(
                RectF(
                    0f,
                    0f,
                    48f * activity.resources.displayMetrics.density,
                    48f * activity.resources.displayMetrics.density
                )
            )
        // At density 2 the measuring rect is 96 by 96 pixels.
        ui.column.addView(
            ComposeView(activity).apply {
                // Disposes the composition when the sheet's view leaves the window.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
                )
                setContent {
                    SharedAndroidTheme(this@apply) {
                        val sheetTitleTextStyle = MaterialTheme.typography
                            .headlineSmall
                            .copy(fontSize = 22.sp)
                        // Arguments are positional: title, explanation, confirm label, cancel
                        // label, confirm action, cancel action, an empty callback, title style and
                        // button shape.
                        FolderRestoreReview(
                            activity.getString(R.string.finish_folder_restore),
                            activity.getString(
                                R.string.finish_folder_restore_explanation,
                                path
                            ),
                            activity.getString(R.string.finish_folder_restore_keep_settings),
                            activity.getString(android.R.string.cancel),
                            {
                                if (continuation.isActive) {
                                    continuation.resume(true)
                                }
                                // Dismissing after resuming means the dismiss listener finds the
                                // continuation inactive and does not resume it with false.
                                dialog.dismiss()
                            },
                            dialog::dismiss,
                            {},
                            sheetTitleTextStyle,
                            with(LocalDensity.current) {
                                // Converts the pixel radius for Compose, so 48 px at density 2
                                // becomes 24 dp.
                                RoundedCornerShape(buttonRadius.toDp())
                            }
                        )
                    }
                }
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        dialog.setContentView(ui.scroll)
        // Catches the cancel action and any other dismissal that does not go through confirm.
        dialog.setOnDismissListener {
            if (continuation.isActive) {
                continuation.resume(false)
            }
        }
        continuation
            .invokeOnCancellation { Handler(Looper.getMainLooper()).post { dialog.dismiss() } }
        // Shown only after the listeners are attached, so no dismissal is missed.
        dialog.show()
    }
}
