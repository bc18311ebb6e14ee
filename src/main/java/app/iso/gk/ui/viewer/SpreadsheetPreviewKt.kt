/*
 * Bridges Android view theming into the shared Compose workbook preview. It builds throwaway
 * TextView and MaterialButton instances from the current Context and reads their resolved text
 * colour, size and typeface. These are turned into Compose TextStyles and Colors for
 * WorkbookPreviewContent. The views are remembered per Context, while the styles are rebuilt on
 * each recomposition.
 */
@file:JvmName("SpreadsheetPreviewKt")

package app.iso.gk.ui.viewer

import android.content.Context
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.iso.gk.R
import app.obvoto.shared.screens.WorkbookPreviewContent
import app.obvoto.shared.screens.WorkbookPreviewSheet
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/**
 * Android host for the shared workbook-preview UI.
 *
 * This adapter only borrows TextView and Material button attributes so the
 * preview follows the app's themed text and color styling.
 */
@Composable
internal fun AndroidWorkbookPreview(sheets: List<WorkbookPreviewSheet>) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // MaterialButton is a TextView subclass, so the list is a List of TextView and destructures
    // into four views.
    val (cellText, headerText, selectedTab, actionButton) =
        remember(ctx) {
            listOf(
                TextView(ctx).apply { textSize = 14f },
                TextView(ctx),
                MaterialButton(ctx, null, R.attr.materialButtonOutlinedStyle),
                MaterialButton(ctx)
            )
        }
    WorkbookPreviewContent(
        sheets = sheets,
        cellStyle = with(density) {
            TextStyle(
                color = Color(cellText.currentTextColor),
                fontSize = cellText.textSize.toSp(),
                fontFamily = FontFamily(cellText.typeface)
            )
        },
        detailStyle = with(density) {
            TextStyle(
                color = Color(headerText.currentTextColor),
                fontSize = headerText.textSize.toSp(),
                fontFamily = FontFamily(headerText.typeface)
            )
        },
        tabStyle = with(density) {
            TextStyle(
                color = Color(selectedTab.currentTextColor),
                fontSize = selectedTab.textSize.toSp(),
                fontFamily = FontFamily(selectedTab.typeface)
            )
        },
        buttonStyle = with(density) {
            TextStyle(
                color = Color(actionButton.currentTextColor),
                fontSize = actionButton.textSize.toSp(),
                fontFamily = FontFamily(actionButton.typeface)
            )
        },
        primary = materialColor(ctx, R.attr.colorPrimary),
        outline = materialColor(ctx, R.attr.colorOutline),
        buttonBackground = Color(actionButton.backgroundTintList?.defaultColor ?: 0xFF888888.toInt()),
        buttonForeground = Color(actionButton.currentTextColor),
        cellPadding = with(density) { 12.toDp() }
    )
}

/**
 * Resolves a theme colour attribute from the context, using mid grey when the attribute cannot be
 * resolved.
 */
private fun materialColor(
    context: Context,
    attributeResId: Int
): Color = Color(
    MaterialColors.getColor(context, attributeResId, 0xFF888888.toInt())
)
