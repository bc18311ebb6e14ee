/*
 * A bottom-sheet style setup panel for a duplicate scan, built in code as one vertical
 * LinearLayout. It lets the user pick media types, comparison methods, scan priority and folders,
 * then start or cancel. The buttons and cards are created once as fields, and two ComposeViews
 * place those same instances into shared Compose layouts through AndroidView. The panel keeps no
 * selection state of its own: clicks go out through the nullable callbacks, and the owner pushes
 * state back through bindTypes, bindComparison and bindFolders.
 */
package app.iso.gk.ui.custom

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.foundation.layout.height
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.ColorUtils
import app.iso.gk.R
import app.iso.gk.ui.offcanvas.scanPriorityView
import app.iso.gk.utils.DuplicateScanComparison
import app.iso.gk.utils.DuplicateScanMedia
import app.obvoto.shared.screens.DuplicateComparisonChoices
import app.obvoto.shared.screens.DuplicateMediaChoices
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/** Selected-folder list plus the shared compact duplicate-scan setup UI. */
@SuppressLint("ViewConstructor")
class DuplicateFolderSelectionView(context: Context) : LinearLayout(context) {
    /**
     * Name is the text shown in a row; path is used only for the row's tooltip and accessibility
     * description.
     */
    data class Folder(val name: String, val path: String)

    /**
     * Theme colours are resolved once, at construction, so a theme change after that is not
     * reflected in views built later.
     */
    private val primary = MaterialColors.getColor(this, R.attr.colorPrimary)
    private val onPrimary = MaterialColors.getColor(this, R.attr.colorOnPrimary)
    private val surface = MaterialColors.getColor(this, R.attr.colorSurfaceContainer)
    private val onSurface = MaterialColors.getColor(this, R.attr.colorOnSurface)
    private val secondary = MaterialColors.getColor(this, R.attr.colorOnSurfaceVariant)
    /**
     * Alpha 100 of 255 gives the outline about 39% opacity; it is used for the drag handle and the
     * folder row borders.
     */
    private val outline = ColorUtils.setAlphaComponent(MaterialColors.getColor(this, R.attr.colorOutline), 100)

    /**
     * Built in entries order, so a button's list index equals its enum ordinal; the Compose
     * factory and bindTypes both rely on this.
     */
    val mediaButtons = DuplicateScanMedia.entries.map(::mediaButton)
    val comparisonCards = DuplicateScanComparison.entries.map(::comparisonCard)
    /**
     * Both this icon and the Cancel button call onClose.
     */
    val close = closeButton("Close") { onClose?.invoke() }
    val folderRows = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * A polite live region lets accessibility services announce each change to this text without
     * interrupting.
     */
    val sizeLabel = text("Select a folder", 12f).apply {
        setTextColor(secondary)
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        contentDescription = "Selected folders total size"
    }
    /**
     * Created hidden (GONE) and takes no space until something makes it visible.
     */
    val pro = action("obvoTo Pro", false).apply { visibility = View.GONE }
    val addFolder = action("Add Folder", false).apply {
        setIconResource(R.drawable.ic_plus)
        iconSize = dp(20)
        setOnClickListener { onAddFolder?.invoke() }
    }
    val find = action("Find duplicates", true).apply { setOnClickListener { onFind?.invoke() } }
    val cancel = action("Cancel", false).apply {
        strokeWidth = 0
        setOnClickListener { onClose?.invoke() }
    }

    /**
     * All callbacks start as null, so clicks made before the owner assigns them do nothing.
     */
    var onClose: (() -> Unit)? = null
    var onAddFolder: (() -> Unit)? = null
    /**
     * Arguments are the media enum ordinal and the button's checked state after the click.
     */
    var onTypeChanged: ((Int, Boolean) -> Unit)? = null
    var onComparisonChanged: ((Int, Boolean) -> Unit)? = null
    var onRemoveFolder: ((Int) -> Unit)? = null
    var onFind: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        setPadding(dp(24), dp(12), dp(24), dp(16))

        // Small rounded bar, 36 by 4 dp, centred above the title as a drag handle.
        addView(View(context).apply {
            background = GradientDrawable().apply { setColor(outline); cornerRadius = dp(2).toFloat() }
        }, LayoutParams(dp(36), dp(4)).apply { gravity = Gravity.CENTER_HORIZONTAL; bottomMargin = dp(10) })

        addView(row().apply {
            addView(text("Select folders", 23f).apply { setTypeface(typeface, Typeface.BOLD) }, LayoutParams(0, WRAP_CONTENT, 1f))
            addView(close, LayoutParams(dp(48), dp(48)))
        })

        section("Choose what to scan", first = true)
        addView(ComposeView(context).apply {
            tag = "duplicate.shared.setup.media"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // The factory hands back a prebuilt button instead of creating one, so listeners
                // and checked state stay on the fields above.
                DuplicateMediaChoices(spacing = 8.dp) { type, modifier ->
                    AndroidView(factory = { mediaButtons[type.ordinal] }, modifier = modifier.height(46.dp))
                }
            }
        }, LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        section("Compare using")
        addView(ComposeView(context).apply {
            tag = "duplicate.shared.setup.comparison"
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                DuplicateComparisonChoices { method, modifier ->
                    AndroidView(factory = { comparisonCards[method.ordinal] }, modifier = modifier.height(112.dp))
                }
            }
        }, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(text("Choose either method, or both.", 12f).apply {
            setTextColor(secondary)
        }, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        section("Scan priority")
        addView(scanPriorityView(context), LayoutParams(MATCH_PARENT, WRAP_CONTENT))

        section("Folders")
        addView(folderRows)
        addView(addFolder, LayoutParams(MATCH_PARENT, dp(46)).apply { topMargin = dp(8) })
        addView(sizeLabel, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = dp(10); bottomMargin = dp(14)
        })
        addView(pro, LayoutParams(MATCH_PARENT, dp(46)).apply { bottomMargin = dp(10) })
        addView(find, LayoutParams(MATCH_PARENT, dp(50)))
        addView(cancel, LayoutParams(MATCH_PARENT, dp(46)).apply { topMargin = dp(8) })
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(46) is 126.5 and becomes 126.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun text(value: String, size: Float) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(onSurface)
        includeFontPadding = false
    }

    /**
     * Adds a bold 15sp heading straight to the panel; the first heading gets a 12 dp top margin
     * instead of 24 so it sits closer to the title row.
     */
    private fun section(value: String, first: Boolean = false) = addView(text(value, 15f).apply {
        setTypeface(typeface, Typeface.BOLD)
    }, LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(if (first) 12 else 24); bottomMargin = dp(10) })

    private fun row() = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    /**
     * Shared by the header close button and each folder row's remove button; the 12 dp padding
     * keeps the icon small inside a 48 dp touch target.
     */
    private fun closeButton(description: String, click: () -> Unit) = ImageButton(context).apply {
        setImageResource(R.drawable.ic_close)
        imageTintList = ColorStateList.valueOf(onSurface)
        background = null
        setPadding(dp(12), dp(12), dp(12), dp(12))
        contentDescription = description
        setOnClickListener { click() }
    }

    /**
     * Starts from the outlined style and clears minimum sizes and vertical insets, so the height
     * given in LayoutParams is the real height.
     */
    private fun action(label: String, filled: Boolean) = MaterialButton(
        context,
        null,
        R.attr.materialButtonOutlinedStyle
    ).apply {
        text = label
        isAllCaps = false
        textSize = 14f
        gravity = Gravity.CENTER
        cornerRadius = dp(10)
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        insetTop = 0
        insetBottom = 0
        setPadding(dp(12), 0, dp(12), 0)
        iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
        iconPadding = dp(6)
        // A ColorStateList uses the first state set that matches. The disabled set must come
        // first, because the empty set matches every state. A disabled filled button gets primary
        // at alpha 100.
        backgroundTintList = ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(if (filled) ColorUtils.setAlphaComponent(primary, 100) else Color.TRANSPARENT,
                if (filled) primary else Color.TRANSPARENT)
        )
        setTextColor(ColorStateList.valueOf(if (filled) onPrimary else primary))
        iconTint = ColorStateList.valueOf(if (filled) onPrimary else primary)
        strokeWidth = if (filled) 0 else dp(1)
        strokeColor = ColorStateList.valueOf(primary)
    }

    private fun mediaButton(type: DuplicateScanMedia): MaterialButton {
        val icon = when (type) {
            DuplicateScanMedia.PHOTOS -> R.drawable.ic_photos
            DuplicateScanMedia.VIDEOS -> R.drawable.ic_videos
            DuplicateScanMedia.MUSIC -> R.drawable.ic_music_outline
            DuplicateScanMedia.FILES -> R.drawable.ic_file_text
        }
        // Every media button starts filled and checked.
        return action(type.label, true).apply {
            textSize = 12f
            setPadding(dp(3), 0, dp(3), 0)
            setIconResource(icon)
            iconSize = dp(16)
            iconPadding = dp(4)
            isCheckable = true
            isChecked = true
            contentDescription = "Scan ${type.label}"
            // MaterialButton toggles a checkable button before running the click listener, so
            // isChecked is the new state. A click changes only isChecked; the colours change only
            // when bindTypes runs.
            setOnClickListener { onTypeChanged?.invoke(type.ordinal, isChecked) }
        }
    }

    private fun comparisonCard(method: DuplicateScanComparison) = ScanChoiceCard(
        context,
        method.label,
        when (method) {
            DuplicateScanComparison.METADATA -> "Either or both can match"
            DuplicateScanComparison.CONTENT -> "Compare file contents"
        },
        R.drawable.ic_select_unchecked,
        false,
        if (method == DuplicateScanComparison.METADATA) {
            "* Usually faster"
        } else {
            "* More thorough\nUsually slower"
        },
        selectionIcon = true
    ).apply {
        contentDescription = "Compare using: ${method.label}"
        isClickable = true
        isFocusable = true
        setOnClickListener {
            // The new state is the inverse of isSelected, and the same value goes both to select
            // and to the callback.
            val selected = !isSelected
            select(selected)
            onComparisonChanged?.invoke(method.ordinal, selected)
        }
    }

    /**
     * selected is indexed by media ordinal and needs at least one entry per button, or it throws
     * IndexOutOfBoundsException. Each entry sets the checked state and switches between filled and
     * outlined styling.
     */
    fun bindTypes(selected: List<Boolean>) {
        mediaButtons.forEachIndexed { index, button ->
            button.isChecked = selected[index]
            // A single-colour list replaces the enabled and disabled list that action set.
            button.backgroundTintList = ColorStateList.valueOf(if (selected[index]) primary else Color.TRANSPARENT)
            button.setTextColor(if (selected[index]) onPrimary else primary)
            button.iconTint = ColorStateList.valueOf(if (selected[index]) onPrimary else primary)
            button.strokeWidth = if (selected[index]) 0 else dp(1)
        }
    }

    fun bindComparison(metadata: Boolean, content: Boolean) {
        // comparisonCards follows entries order, so metadata and content go to the entries at
        // positions 0 and 1.
        comparisonCards[0].select(metadata)
        comparisonCards[1].select(content)
    }

    /**
     * Removes all rows and rebuilds them, so calling it again with the same list is harmless. An
     * empty list leaves the section with no rows above Add Folder.
     */
    fun bindFolders(folders: List<Folder>) {
        folderRows.removeAllViews()
        folders.forEachIndexed { index, folder ->
            folderRows.addView(row().apply {
                setPadding(dp(12), 0, 0, 0)
                background = GradientDrawable().apply {
                    setColor(surface)
                    cornerRadius = dp(10).toFloat()
                    setStroke(dp(1), outline)
                }
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_files_folder)
                    imageTintList = ColorStateList.valueOf(onSurface)
                }, LayoutParams(dp(24), dp(24)).apply { rightMargin = dp(12) })
                addView(text(folder.name, 14f).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    tooltipText = folder.path
                    contentDescription = folder.path
                }, LayoutParams(0, WRAP_CONTENT, 1f))
                // index is the folder's position in the list passed to this call. After a removal
                // the owner should call bindFolders again, or later removes will report positions
                // from the old list.
                addView(closeButton("Remove folder ${folder.name}") { onRemoveFolder?.invoke(index) },
                    LayoutParams(dp(48), dp(48)))
            }, LayoutParams(MATCH_PARENT, dp(54)).apply { if (index > 0) topMargin = dp(8) })
        }
    }
}
