/*
 * Builds a rounded, outlined banner that reports the progress or result of a media operation, and
 * updates that banner while the operation runs. `create` first lays out a flat horizontal row: a
 * status glyph or icon, a column of text lines, an optional action, extra icon buttons and a close
 * control. It then regroups those children by string tag into a header line and, for progress
 * banners, a thumbnail-plus-text block. `syncOperation`, `transferOperation` and `countdown` find
 * child views by the same tags, so they only work on a view that `create` returned, and the tags
 * must stay in step across these methods.
 */
package app.iso.gk.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import app.iso.gk.R
import app.iso.gk.sync.SyncActivity
import app.iso.gk.sync.SyncBatches
import app.iso.gk.sync.SyncTransferDirection
import app.iso.gk.ui.SharedOperationProgressBar
import app.obvoto.shared.screens.SyncProgressLine
import app.obvoto.shared.screens.syncProgressArrow
import com.google.android.material.color.MaterialColors

/**
 * Stateless helper object; the banner's state lives in its views and their tags, not in fields
 * here.
 */
object CompletionBannerView {
    /**
     * Extra trailing button: `icon` is a drawable resource, and `label` serves as both the content
     * description and the tooltip.
     */
    data class Action(val icon: Int, val label: String, val onClick: () -> Unit)

    /**
     * The hex literal is too large for Int, so Kotlin types it as Long; `toInt()` keeps the low 32
     * bits as an opaque ARGB colour. It also serves as the tint for every delete icon.
     */
    const val DELETE_RED = 0xFFE53935.toInt()
    const val SUCCESS_DURATION = 15_000L

    /**
     * Returns the finished banner and wires `onDismiss` to both swipe and the close button.
     * `progress` switches in the folder line, progress bar, percent label and thumbnail block;
     * without it, the banner is a plain completion message.
     */
    fun create(
        context: Context,
        title: String,
        detail: String,
        actionLabel: String?,
        onAction: () -> Unit,
        onDismiss: () -> Unit,
        detailMaxLines: Int = 4,
        progress: Boolean = false,
        actions: List<Action> = emptyList(),
        deviceName: String? = null,
        rowControls: Boolean = false,
        onUndo: (() -> Unit)? = null,
        leadingIcon: Int? = null,
        featureIcon: Int? = null,
        compactSyncThumbnail: Boolean = false,
        compactSyncActions: Boolean = false,
    ): View {
        // Every size below is written in dp and multiplied by this density to get pixels, so 48 dp
        // at density 2.75 becomes 132 px.
        val dp = context.resources.displayMetrics.density
        // Square size for controls when `compactSyncActions` is set, slightly smaller than the
        // usual 48 dp touch target.
        val compactActionSize = (44f * dp).toInt()
        // Children are added in a fixed order because the regrouping later moves everything after
        // index 1 into the header row.
        return SwipeDismissLayout(context).apply {
            onSwipeDismiss = onDismiss
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Right padding is smaller than left padding because the trailing 48 dp close button
            // already carries its own inner space.
            setPadding((16 * dp).toInt(), (12 * dp).toInt(), (8 * dp).toInt(), (12 * dp).toInt())
            val primary = MaterialColors.getColor(this, R.attr.colorPrimary)
            val surface = MaterialColors.getColor(this, R.attr.colorSurface)
            val onSurface = MaterialColors.getColor(this, R.attr.colorOnSurface)
            background = GradientDrawable().apply {
                setColor(surface)
                cornerRadius = 16 * dp
                // At low densities 1 dp truncates to 0 px (for example 0.75 becomes 0), so the
                // stroke is held to at least 1 px to keep the outline visible.
                setStroke((1f * dp).toInt().coerceAtLeast(1), primary)
            }
            elevation = 12 * dp
            // As a polite live region, later text changes are announced by accessibility services
            // without interrupting them.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE

            // An explicit leading icon replaces the text glyph. Its view is hidden again further
            // down, so in the end it only feeds feature-icon inference; `syncOperation` also
            // returns early because no `banner.symbol` then exists.
            if (leadingIcon != null) {
                addView(ImageView(context).apply {
                    tag = "banner.icon"
                    setImageResource(leadingIcon)
                    // Only the delete drawable gets red; any other icon takes the theme primary
                    // colour.
                    imageTintList = ColorStateList.valueOf(
                        if (leadingIcon == R.drawable.ic_delete) DELETE_RED else primary,
                    )
                    // Decorative only; the title and detail text carry the meaning for screen
                    // readers.
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LinearLayout.LayoutParams((24f * dp).toInt(), (24f * dp).toInt()).apply {
                    marginEnd = (12 * dp).toInt()
                })
            } else {
                addView(TextView(context).apply {
                    tag = "banner.symbol"
                    // A progress banner shows "↓"; otherwise the title's ending decides. "Copy
                    // failed" and "Sync interrupted" both give "!", and anything else gives "✓".
                    text = if (progress) "↓" else if (title.endsWith("failed") || title.endsWith("interrupted")) "!" else "✓"
                    textSize = 24f
                    // Only a "failed" ending turns red: "Copy failed" is red, while "Sync
                    // interrupted" keeps its "!" in the primary colour.
                    setTextColor(if (title.endsWith("failed")) DELETE_RED else primary)
                    setPadding(0, 0, (12 * dp).toInt(), 0)
                })
            }
            // Text column that takes the remaining width (weight 1 on a zero width). It is later
            // referred to as `body`.
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                val hasDevice = !deviceName.isNullOrBlank()
                addView(TextView(context).apply {
                    tag = "banner.device"
                    text = deviceName.orEmpty()
                    textSize = 13f
                    setTextColor(onSurface)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    // The device view is always added, even when hidden, so the header anchor
                    // lookup below always finds a view.
                    visibility = if (hasDevice) View.VISIBLE else View.GONE
                })
                // The folder line starts empty; callers are expected to fill it by its
                // `banner.folder` tag.
                if (progress) {
                    addView(TextView(context).apply {
                        tag = "banner.folder"
                        textSize = 14f
                        setTextColor(
                            onSurface,
                        )
                        maxLines = 1
                        // Truncating in the middle keeps both the root and the final folder of a
                        // long path visible.
                        ellipsize = TextUtils.TruncateAt.MIDDLE
                    })
                }
                addView(TextView(context).apply {
                    tag = "banner.title"
                    text = title
                    textSize = 12f
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setTextColor(onSurface)
                })
                addView(TextView(context).apply {
                    tag = "banner.detail"
                    text = detail
                    textSize = 14f
                    setTextColor(onSurface)
                    // Progress detail is capped to one line so the banner height stays steady as
                    // file names change.
                    maxLines = if (progress) 1 else detailMaxLines
                    ellipsize = TextUtils.TruncateAt.END
                })
                // Bar and percent label share one row; the bar takes all width the label does not
                // use.
                if (progress) {
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(SharedOperationProgressBar(context).apply {
                            tag = "banner.progress"
                        }, LinearLayout.LayoutParams(0, (6 * dp).toInt(), 1f))
                        addView(TextView(context).apply {
                            tag = "banner.percent"
                            textSize = 12f
                            setTextColor(onSurface)
                            maxLines = 1
                            // The percent label starts hidden, and nothing in this method shows
                            // it.
                            visibility = View.GONE
                            setPadding((8 * dp).toInt(), 0, 0, 0)
                        }, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        ))
                    }, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        topMargin = (8 * dp).toInt()
                    })
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The compact layout swaps the text action for a red stop-sync icon, which is only
            // possible when a label exists to describe it.
            if (compactSyncActions && actionLabel != null) {
                addView(createActionIcon(context, dp, "banner.action", R.drawable.ic_stop_sync, actionLabel, DELETE_RED, onAction))
            } else {
                addView(TextView(context).apply {
                    tag = "banner.action"
                    text = actionLabel.orEmpty()
                    textSize = 14f
                    gravity = Gravity.CENTER
                    setTextColor(primary)
                    isFocusable = true
                    // The text action is still added when there is no label, just hidden, so the
                    // child count stays the same for the regrouping loop.
                    visibility = if (actionLabel == null) View.GONE else View.VISIBLE
                    contentDescription = actionLabel
                    setPadding((8 * dp).toInt(), (12 * dp).toInt(), (8 * dp).toInt(), (12 * dp).toInt())
                    setOnClickListener { onAction() }
                })
            }
            // Each extra action becomes a borderless icon button; its initial 48 dp size is
            // replaced when the loop moves it into the header.
            actions.forEach { action ->
                addView(ImageButton(context).apply {
                    setImageResource(action.icon)
                    contentDescription = action.label
                    TooltipCompat.setTooltipText(this, action.label)
                    imageTintList = ColorStateList.valueOf(primary)
                    val value = TypedValue()
                    // Resolving with `resolveRefs = true` gives a drawable resource id, so the
                    // button gets the theme's borderless ripple.
                    context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)
                    setBackgroundResource(value.resourceId)
                    setPadding((12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt(), (12 * dp).toInt())
                    setOnClickListener { action.onClick() }
                }, LinearLayout.LayoutParams((48f * dp).toInt(), (48f * dp).toInt()))
            }
            // The close glyph is a `CountdownCloseView`. The regrouping loop recognises it by type
            // to give it a square size.
            addView(CountdownCloseView(context).apply {
                tag = "banner.dismiss"
                text = "×"
                textSize = 24f
                gravity = Gravity.CENTER
                setTextColor(onSurface)
                contentDescription = if (progress) "Hide progress" else "Dismiss completion"
                isFocusable = true
                setOnClickListener { onDismiss() }
            }, LinearLayout.LayoutParams((48f * dp).toInt(), (48f * dp).toInt()))
            // The device name (or the title when there is none) becomes the header row.
            val headerAnchor = if (!deviceName.isNullOrBlank()) "banner.device" else "banner.title"
            // The device line heads the banner when a name is present; otherwise the title does.
            // The anchor's old index is kept so the header takes its place in the column.
            val anchor = findViewWithTag<View>(headerAnchor)
            val body = anchor.parent as LinearLayout
            val anchorIndex = body.indexOfChild(anchor)
            // The anchor must be detached before it can be added to the new header row.
            body.removeView(anchor)
            // Feature icon inferred from the title when none is given.
            val inferredFeature = leadingIcon ?: when {
                // Conditions are checked top to bottom and the first match wins, so "Sync
                // duplicate scan" gets the duplicates icon rather than the sync one. A non-null
                // `leadingIcon` skips the whole check.
                title.contains("Quick Share", ignoreCase = true) -> R.drawable.ic_share
                title.contains("delet", ignoreCase = true) || title.contains("recycle", ignoreCase = true) -> R.drawable.ic_delete
                title.contains("duplicate", ignoreCase = true) -> R.drawable.ic_duplicates
                title.contains("sync", ignoreCase = true) -> R.drawable.ic_device_sync
                title.contains("auto-organ", ignoreCase = true) -> R.drawable.ic_auto_organize
                title.contains("empty folder", ignoreCase = true) -> R.drawable.ic_empty_folders
                title.contains("delete", ignoreCase = true) || title.contains("recycle", ignoreCase = true) -> R.drawable.ic_delete
                title.contains("copy", ignoreCase = true) -> R.drawable.ic_copy_media
                title.contains("move", ignoreCase = true) -> R.drawable.ic_move
                title.contains("backup", ignoreCase = true) || title.contains("restore", ignoreCase = true) -> android.R.drawable.ic_menu_save
                else -> null
            }
            // An explicit `featureIcon` overrides both `leadingIcon` and the title-based guess.
            // When all are null, the header has no icon.
            val feature = featureIcon ?: inferredFeature
            val header = LinearLayout(context).apply {
                tag = "banner.header"
                gravity = Gravity.CENTER_VERTICAL
                // Only `banner.feature.icon` is created here; `transferOperation` later changes
                // its drawable by that tag.
                if (feature != null) {
                    addView(
                        ImageView(context).apply {
                            tag = "banner.feature.icon"
                            setImageResource(feature)
                            imageTintList = ColorStateList.valueOf(
                                if (feature == R.drawable.ic_delete) DELETE_RED else primary,
                            )
                            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        },
                        LinearLayout.LayoutParams((20f * dp).toInt(), (20f * dp).toInt()).apply {
                            marginEnd = (8 * dp).toInt()
                        },
                    )
                }
                // The anchor takes weight 1 on a zero width, so it shrinks and ellipsizes before
                // the trailing controls lose space.
                addView(anchor, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // The folder count exists only for progress banners with a device line. With
                // weight 1.4 against the anchor's 1, it gets 1.4/2.4, or about 58%, of the width
                // the two share.
                if (progress && !deviceName.isNullOrBlank()) {
                    addView(
                        TextView(context).apply {
                            tag = "banner.folder.count"
                            textSize = 12f
                            setTextColor(onSurface)
                            setSingleLine()
                            ellipsize = TextUtils.TruncateAt.MIDDLE
                            visibility = View.GONE
                        },
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.4f).apply {
                            marginStart = (6 * dp).toInt()
                        },
                    )
                }
            }
            // Placing the header at the anchor's old index keeps any lines above it, such as the
            // hidden device view, in their order.
            body.addView(header, anchorIndex, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
            // Undo is added before the loop below, so it ends up to the left of the action, the
            // extra buttons and the close control.
            if (rowControls && progress && onUndo != null) {
                // The compact undo is a square icon button; otherwise it is a text button 48 dp
                // tall.
                if (compactSyncActions) {
                    header.addView(
                        createActionIcon(context, dp, "banner.undo", R.drawable.ic_undo, "Undo", primary, onUndo),
                        LinearLayout.LayoutParams(compactActionSize, compactActionSize),
                    )
                } else {
                    header.addView(TextView(context).apply {
                        tag = "banner.undo"
                        text = "Undo"
                        contentDescription = "Undo"
                        textSize = 14f
                        gravity = Gravity.CENTER
                        setTextColor(primary)
                        isFocusable = true
                        setPadding((8 * dp).toInt(), 0, (8 * dp).toInt(), 0)
                        setOnClickListener { onUndo() }
                    }, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        (48f * dp).toInt(),
                    ))
                }
            }
            // Move the trailing controls (action, action buttons, close) into the header row.
            while (childCount > 2) {
                // Index 0 (glyph or icon) and index 1 (body) stay in the outer row. Whatever sits
                // at index 2 is moved until only those two remain, which keeps the controls in
                // their original order.
                val child = getChildAt(2)
                removeView(child)
                // Icon buttons and the close control become squares of this size; the text action
                // keeps its own width but takes this height.
                val buttonSize = if (compactSyncActions) compactActionSize else (48f * dp).toInt()
                header.addView(
                    child,
                    LinearLayout.LayoutParams(
                        if (child is CountdownCloseView || child is ImageButton) buttonSize else LinearLayout.LayoutParams.WRAP_CONTENT,
                        buttonSize,
                    ),
                )
            }
            // The leading icon never stays visible, because the header's feature icon takes its
            // role.
            findViewWithTag<View>("banner.icon")?.visibility = View.GONE
            if (progress) {
                // The thumbnail receives the width it may use, in dp, before every measure pass.
                // For example, 1080 px at density 3 passes 360.
                val thumbnail = OperationThumbnail(context, compactSyncThumbnail).apply { tag = "banner.thumbnail" }
                // An anonymous subclass is used so the width can be read from the measure spec
                // just before the children are measured.
                val content = object : LinearLayout(context) {
                    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                        thumbnail.availableWidth(View.MeasureSpec.getSize(widthMeasureSpec) / dp)
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
                    }
                }.apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    
                    val rows = LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        // The compact order follows `SyncProgressLine.entries`; the mapping is an
                        // exhaustive `when`, so a new enum entry forces a choice of tag here.
                        val rowTags = if (compactSyncThumbnail) {
                            SyncProgressLine.entries.map {
                                when (it) {
                                    SyncProgressLine.PATH -> "banner.folder"
                                    SyncProgressLine.FILE -> "banner.detail"
                                    SyncProgressLine.COUNT -> "banner.title"
                                }
                            }
                        } else {
                            listOf("banner.folder", "banner.title", "banner.detail")
                        }
                        rowTags.forEach { rowTag ->
                            body.findViewWithTag<View>(rowTag)?.takeIf { it.parent === body }?.let { row ->
                                if (compactSyncThumbnail && row is TextView) row.setLines(1)
                                // The `parent === body` check above skips a row that already went
                                // into the header. When there is no device name, the title stays
                                // in the header and is not moved.
                                body.removeView(row)
                                addView(row)
                            }
                        }
                    }
                    // The 64 dp square thumbnail sits to the left of the moved text rows, and the
                    // rows fill the rest of the width.
                    addView(thumbnail, LinearLayout.LayoutParams(
                        (64f * dp).toInt(),
                        (64f * dp).toInt(),
                    ).apply {
                        marginEnd = (12 * dp).toInt()
                    })
                    addView(rows, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }
                // The block goes directly under the header, leaving the progress bar row below it.
                val headerIndex = body.indexOfChild(header)
                body.addView(
                    content,
                    headerIndex + 1,
                )
            }
        }
    }

    /**
     * Shared builder for compact square icon buttons; `tag` lets the update methods find them
     * again.
     */
    private fun createActionIcon(
        context: Context,
        dp: Float,
        tag: String,
        icon: Int,
        label: String,
        tint: Int,
        action: () -> Unit,
    ) = ImageButton(context).apply {
        this.tag = tag
        contentDescription = label
        TooltipCompat.setTooltipText(this, label)
        setImageResource(icon)
        imageTintList = ColorStateList.valueOf(tint)
        val value = TypedValue()
        // This is the same borderless ripple lookup the extra action buttons use, so all icon
        // buttons give the same touch feedback.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)
        setBackgroundResource(value.resourceId)
        val padding = (12 * dp).toInt()
        setPadding(padding, padding, padding, padding)
        // `FIT_CENTER` scales the drawable to fit inside the padding when the button shrinks to
        // the compact 44 dp.
        scaleType = ImageView.ScaleType.FIT_CENTER
        setOnClickListener { action() }
    }

    /**
     * Refreshes the status glyph for a sync. It does nothing when the banner was built with a
     * leading icon, since no symbol view exists then.
     */
    internal fun syncOperation(root: View, state: SyncActivity.State) {
        val symbol = root.findViewWithTag<TextView>("banner.symbol") ?: return
        val trace = state.fileTrace
        // Deleting means the sync is active, its current file trace reports "Transferring", and
        // `SyncBatches` classifies that trace's operation as a removal. A null trace counts as not
        // deleting.
        val deleting = state.active && trace?.status == "Transferring" && SyncBatches.isRemoval(trace.operation)
        val dp = root.resources.displayMetrics.density
        var trash = root.findViewWithTag<ImageView>("banner.trash")
        // The trash icon is created on the first deleting update only and reused through its tag
        // afterwards. It goes in at index 0, in front of the glyph, which assumes `root` is the
        // layout from `create`.
        if (deleting && trash == null) {
            trash = ImageView(root.context).apply {
                tag = "banner.trash"
                setImageResource(R.drawable.ic_delete)
                imageTintList = ColorStateList.valueOf(DELETE_RED)
                contentDescription = "Deleting"
                (root as LinearLayout).addView(this, 0, LinearLayout.LayoutParams(
                    (24f * dp).toInt(),
                    (24f * dp).toInt(),
                ).apply {
                    marginEnd = (12 * dp).toInt()
                })
            }
        }
        // The trash icon and the glyph swap visibility, so only one of them shows at a time.
        trash?.visibility = if (deleting) View.VISIBLE else View.GONE
        symbol.visibility = if (deleting) View.GONE else View.VISIBLE
        // SEND and RECEIVE pass false and true to `syncProgressArrow`; any other direction passes
        // null. The text is updated even while the glyph is hidden.
        val direction = SyncTransferDirection.from(state)
        symbol.text = syncProgressArrow(when (direction) {
            SyncTransferDirection.SEND -> false
            SyncTransferDirection.RECEIVE -> true
            else -> null
        })
        // The direction's label, not the arrow character, is what screen readers announce.
        symbol.contentDescription = direction.label
    }

    /**
     * Points the feature icon and the glyph at a move, copy or delete. Any view that is missing is
     * skipped.
     */
    internal fun transferOperation(root: View, operation: TransferProgress.Operation) {
        val icon = when (operation) {
            TransferProgress.Operation.MOVE -> R.drawable.ic_move
            TransferProgress.Operation.COPY -> R.drawable.ic_copy_media
            TransferProgress.Operation.DELETE -> R.drawable.ic_delete
        }
        root.findViewWithTag<ImageView>("banner.feature.icon")?.let {
            it.setImageResource(icon)
            it.contentDescription = operation.activeLabel
            // Red is set only for DELETE; move and copy take the theme primary colour.
            it.imageTintList = ColorStateList.valueOf(
                if (operation == TransferProgress.Operation.DELETE) DELETE_RED else MaterialColors.getColor(it, R.attr.colorPrimary),
            )
        }
        // The glyph becomes a right arrow and is hidden during a delete.
        root.findViewWithTag<TextView>("banner.symbol")?.apply {
            text = "→"
            contentDescription = operation.activeLabel
            visibility = if (operation == TransferProgress.Operation.DELETE) View.GONE else View.VISIBLE
        }
    }

    /**
     * Hands the `remaining` supplier to the `CountdownCloseView` tagged `banner.dismiss`; if no
     * view carries that tag, nothing happens.
     */
    fun countdown(root: View, remaining: () -> Long) {
        (root.findViewWithTag<CountdownCloseView>("banner.dismiss"))?.countdown(remaining)
    }
}
