package app.iso.gk.ui.offcanvas

import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.obvoto.shared.screens.DuplicateVersionLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

class DuplicateFinderSheet : BottomSheetDialogFragment() {

    // Lays out one duplicate version row by hosting the existing views (preview,
    // file name, file actions, metadata and keep button) inside the shared layout.
    @Composable
    private fun bindVersionRowContent(
        background: Color,
        preview: ImageView,
        filenameView: TextView,
        fileActions: ImageButton,
        metadataRow: LinearLayout,
        keep: MaterialButton,
    ) {
        // Each factory hands back an existing view instead of creating one, and an Android view
        // can have only one parent, so these views must not already be attached elsewhere when the
        // row composes. Arguments are positional, so their order must follow
        // DuplicateVersionLayout's parameters.
        DuplicateVersionLayout(
            background,
            Modifier.fillMaxWidth(),
            PaddingValues(start = 4.dp, top = 8.dp, end = 4.dp),
            { AndroidView(factory = { _ -> preview }, modifier = Modifier.fillMaxSize()) },
            { AndroidView(factory = { _ -> filenameView }, modifier = Modifier.fillMaxWidth()) },
            {
                // A fixed 48dp keeps the action button at a full touch-target size.
                AndroidView(
                    factory = { _ -> fileActions },
                    modifier = Modifier.size(48.dp),
                )
            },
            {
                AndroidView(factory = { _ -> metadataRow }, modifier = Modifier.fillMaxWidth())
            },
            { AndroidView(factory = { _ -> keep }) },
        )
    }
}
