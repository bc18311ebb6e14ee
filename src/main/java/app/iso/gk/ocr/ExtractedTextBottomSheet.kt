/*
 * Shows recognized text in a Material bottom sheet whose body is drawn by the shared
 * ExtractedTextContent composable. The companion's show() packs the text and its word and
 * character counts into fragment arguments. onCreateView reads them back, resolves theme colors to
 * plain ints, and hosts a ComposeView whose close, share and copy callbacks each end by dismissing
 * the sheet. onStart then forces the sheet fully open.
 */
package app.iso.gk.ocr

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.rememberNestedScrollInteropConnection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentManager
import app.iso.gk.R
import app.iso.gk.ui.SharedAndroidTheme
import app.obvoto.shared.screens.ExtractedTextColors
import app.obvoto.shared.screens.ExtractedTextContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.color.MaterialColors

/**
 * Bottom sheet that displays extracted text with word/character stats
 * and close, share and copy actions.
 *
 * Inflates as a ComposeView using colors resolved from the Material theme.
 */
class ExtractedTextBottomSheet : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = inflater.context
        val args = arguments

        val text = args?.getString(ARG_TEXT).orEmpty()
        // Bundle.getInt returns a non-null Int, so the whitespace-split count is used only when
        // arguments is null; for example "a b  c" splits on runs of whitespace into 3 words.
        val words = args?.getInt(ARG_WORDS) ?: text.trim().split(Regex("\\s+")).size
        val chars = args?.getInt(ARG_CHARS) ?: text.length

        // ── Resolve Material theme colors into plain Int values ──
        val isNight = (context.resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES

        val onSurface = MaterialColors.getColor(
            context, R.attr.colorOnSurface, if (isNight) 0xFFFFFFFF.toInt() else 0xFF1A1C20.toInt()
        )
        val onSurfaceVariant = MaterialColors.getColor(
            context, R.attr.colorOnSurfaceVariant, if (isNight) 0xFFC3C6D2.toInt() else 0xFF434750.toInt()
        )
        val cardSurface = MaterialColors.getColor(
            context, R.attr.colorSurfaceContainerHigh, if (isNight) 0xFF282A2E.toInt() else 0xFFF0EFF4.toInt()
        )
        // Hex literals without a leading FF alpha fit in Int and need no toInt(), while those
        // starting with 0xFF are Long literals and must be converted.
        val cardStroke = MaterialColors.getColor(
            context, R.attr.colorOutlineVariant, if (isNight) 0x33FFFFFF else 0x1A000000
        )
        val accentRaw = MaterialColors.getColor(context, R.attr.colorPrimary, 0xFF2979FF.toInt())
        val accentOn = MaterialColors.getColor(context, R.attr.colorOnPrimary, 0xFFFFFFFF.toInt())
        val scrimColor = if (isNight) 0x4DFFFFFF else 0x4D000000

        val shareChooserTitle = getString(R.string.share)

        // Arguments are positional, so their order must match the ExtractedTextColors constructor.
        val colors = ExtractedTextColors(
            Color(onSurface),
            Color(onSurfaceVariant),
            Color(cardSurface),
            Color(cardStroke),
            Color(accentRaw),
            Color(accentOn),
            Color(scrimColor)
        )

        return ComposeView(context).apply {
            // Disposes the composition when the view tree's lifecycle is destroyed, so it is tied
            // to this fragment's view rather than the window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                SharedAndroidTheme(this@apply) {
                    val configuration = LocalConfiguration.current
                    // The text area is capped at 45% of screen height; an 800dp tall screen gives
                    // a maxH of 360.dp.
                    val maxH = (configuration.screenHeightDp * 0.45f).dp

                    val sheetTitle = getString(R.string.ocr_extracted_text_title)
                    val statsLabel = getString(R.string.ocr_stats_format, words, chars)
                    val closeText = getString(R.string.close)
                    val copyText = getString(R.string.copy_all)

                    ExtractedTextContent(
                        sheetTitle,
                        statsLabel,
                        text,
                        maxH,
                        colors,
                        closeText,
                        shareChooserTitle,
                        copyText,
                        { dismiss() },
                        {
                            // The sheet is dismissed first, and the chooser is started from the
                            // context captured from the inflater rather than from the fragment.
                            dismiss()
                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, text)
                            }
                            context.startActivity(Intent.createChooser(intent, shareChooserTitle))
                        },
                        {
                            // If the clipboard service is unavailable, the safe call skips the
                            // copy; the clip label reuses the sheet title.
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(
                                    ClipData.newPlainText(
                                        getString(R.string.ocr_extracted_text_title),
                                        text
                                    )
                                )
                            Toast.makeText(context, R.string.ocr_copied_toast, Toast.LENGTH_SHORT).show()
                            dismiss()
                        },
                        { m -> OcrIcon(R.drawable.ic_extract_text, colors.primary, m) },
                        { m -> OcrIcon(R.drawable.ic_close, colors.secondaryText, m) },
                        Modifier.nestedScroll(rememberNestedScrollInteropConnection())
                    )
                }
            }
        }
    }

    /**
     * Decorative icon with no content description, tinted with the given color and sized by the
     * modifier that ExtractedTextContent passes in.
     */
    @Composable
    private fun OcrIcon(resId: Int, tint: Color, modifier: Modifier) {
        Image(
            painter = painterResource(resId),
            contentDescription = null,
            modifier = modifier,
            colorFilter = ColorFilter.tint(tint)
        )
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    companion object {
        private const val ARG_TEXT = "text"
        private const val ARG_WORDS = "words"
        private const val ARG_CHARS = "chars"
        private const val TAG = "ExtractedTextBottomSheet"

        /**
         * Callers supply word and character counts, which take precedence over the fallback
         * computed in onCreateView.
         */
        fun show(manager: FragmentManager, text: String, words: Int, chars: Int) {
            // Returns without showing if state is already saved, since committing the fragment
            // then would throw, or if a sheet with this tag is already attached, so repeated calls
            // never stack duplicates.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            ExtractedTextBottomSheet().apply {
                arguments = Bundle().apply {
                    putString(ARG_TEXT, text)
                    putInt(ARG_WORDS, words)
                    putInt(ARG_CHARS, chars)
                }
            }.show(manager, TAG)
        }
    }
}
