/*
 * Wraps AndroidWorkbookPreview in a stored lambda that passes the list of preview sheets through
 * unchanged.
 */
package app.iso.gk.ui.viewer

import androidx.compose.runtime.Composable

import app.obvoto.shared.screens.WorkbookPreviewSheet

object ComposableSingletonsPdfViewerActivity {
  internal val workbookPreview: @Composable (List<WorkbookPreviewSheet>) -> Unit = {
    AndroidWorkbookPreview(it)
  }
}
