package app.iso.gk.ui.edit

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.iso.gk.ui.SharedAndroidTheme
import app.iso.gk.ui.ThemedActivity
import app.iso.gk.ui.offcanvas.SharedCheckboxControls
import app.iso.gk.ui.viewer.PanelResizeHandle
import app.iso.gk.utils.ColorListener
import app.iso.gk.utils.DecoderResources
import app.iso.gk.utils.EditorBackgroundWork
import app.obvoto.shared.screens.CaptionControlsPlacement
import com.bumptech.glide.Glide
import com.google.android.material.color.MaterialColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Editor screen for placing text over an image or video: preview stage with a movable,
// resizable text box, settings tabs, and the export bar.
class TextCompositionActivity : ThemedActivity(), ColorListener {
    private val sections = mutableListOf<EditState>()
    private var selectedSection = 0

    internal var source = ""; internal var video = false; private val timedState = mutableStateOf(false)
    private lateinit var image: ImageView; private lateinit var box: FrameLayout
    private lateinit var stage: FrameLayout; private lateinit var media: FrameLayout; private lateinit var others: FrameLayout
    private var player: ExoPlayer? = null
    internal lateinit var progress: ProgressBar; internal lateinit var status: TextView; internal lateinit var backgroundWork: EditorBackgroundWork
    private lateinit var contentPreview: TextView
    private lateinit var durationButton: Button
    /**
     * height is the media height in pixels, and stays 0 until loading finishes.
     */
    internal var height = 0; internal var duration = 0L; private var textX = 0f; private var textY = 0f
    private var font = 0f; private var color = android.graphics.Color.RED; private var speed = 0.0; private var clipStart: Long? = null
    private var clipEnd: Long? = null; private var restoring = false; private var position = 0L
    private var fullscreen = false; private var activeTab = 0
    private var previewSpeed = 1f
    private var settingsScroll: ScrollView? = null
    private var closeEffects: (() -> Unit)? = null
    private var toggleFullscreen: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Without a source path there is nothing to edit, so the activity finishes before building
        // any views. The return leaves onCreate, so nothing below runs.
        source = intent.getStringExtra("pip_base") ?: run { finish(); return }
        video = intent.getBooleanExtra("pip_base_video", false)
        val surface = MaterialColors.getColor(this, app.iso.gk.R.attr.colorSurface, android.graphics.Color.BLACK)
        val accent = MaterialColors.getColor(this, app.iso.gk.R.attr.colorPrimary, android.graphics.Color.LTGRAY)
        val ink = MaterialColors.getColor(this, app.iso.gk.R.attr.colorOnSurface, android.graphics.Color.WHITE)
        val panel = MaterialColors.getColor(this, app.iso.gk.R.attr.colorSurfaceContainer, surface)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(surface); fitsSystemWindows = true; setPadding(dp(8), 0, dp(8), dp(4)) }
        // These are declared before the header because its onTiming lambda reads finishEntry,
        // which is only assigned once the tabs exist.
        var finishEntry: (() -> Unit)? = null
        var openEntry: (() -> Unit)? = null
        val headerTextStyle = TextStyle(color = Color(ink), fontFamily = FontFamily(TextView(this).typeface))
        val header = ComposeView(this).apply { setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool); setContent { SharedAndroidTheme(this@apply) {
                CompositionMediaHeader(title = "Text", video = video, previewSpeed = previewSpeed, textStyle = headerTextStyle, surfaceColor = Color(surface), panelColor = Color(panel), primaryColor = Color(accent), modifier = Modifier.fillMaxWidth(), contentDescription = "Text media header", onBack = { onBackPressedDispatcher.onBackPressed() }, onPreviewSpeedChange = { setPreviewSpeed(it) }, onTiming = { finishEntry?.invoke() }) } } }
        root.addView(header, LinearLayout.LayoutParams(-1, -2))

        stage = FrameLayout(this).apply { clipChildren = false; setBackgroundColor(surface) }; root.addView(stage, LinearLayout.LayoutParams(-1, 0, 1f))
        media = FrameLayout(this).apply { clipChildren = false }.also(stage::addView)
        others = FrameLayout(this).apply { clipChildren = false }.also { media.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        box = FrameLayout(this).apply { clipChildren = false; contentDescription = "Drag text to position"; background = TextSelectionOutline(resources.displayMetrics.density) }.also(others::addView)
        image = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_XY }.also { box.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        var startX = 0f; var startY = 0f
        // ACTION_DOWN stores the offset between the text origin and the finger, so the box does
        // not jump under the finger. X is clamped between 16 and stage.width - box.width. Y is
        // clamped between 16 and the media's pixel height minus box.height. coerceAtLeast(16)
        // keeps the upper bound from falling below the lower, because coerceIn throws on an empty
        // range. Example: stage 1080, box 300 gives x in 16..780, and a box wider than the stage
        // pins x at 16.
        val moveText = View.OnTouchListener { _, event -> when (event.actionMasked) { MotionEvent.ACTION_DOWN -> { startX = textX - event.x; startY = textY - event.y; true }; MotionEvent.ACTION_MOVE -> { textX = (event.x + startX).coerceIn(16f, (stage.width - box.width).coerceAtLeast(16).toFloat()); textY = (event.y + startY).coerceIn(16f, (height - box.height).coerceAtLeast(16).toFloat()); rebuild(); true }; else -> false } }
        image.setOnTouchListener(moveText); box.setOnTouchListener(moveText)
        val handle = TextResizeHandle(this).apply { contentDescription = "Drag diagonally to resize text" }
        box.addView(handle, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.BOTTOM or Gravity.END))
        // startX and startY are shared with moveText, which is safe because every ACTION_DOWN
        // resets them. The larger of the two axis offsets wins, and the size never drops below 16.
        // Example: font 100 with down at x=20 gives startX 80, and moving to x=70 gives 150.
        handle.setOnTouchListener { _, event -> when (event.actionMasked) { MotionEvent.ACTION_DOWN -> { startX = font - event.x; startY = font - event.y; true }; MotionEvent.ACTION_MOVE -> { font = maxOf(16f, event.x + startX, event.y + startY); rebuild(); true }; else -> false } }
        val previewText = TextStyle(color = Color(ink), fontFamily = FontFamily(TextView(this).typeface))
        stage.addView(
            previewHost { SharedPreviewAffordancePill("T", contentDescription = "Click box and type to update preview.", modifier = Modifier.size(48.dp), onClick = ::promptForScript) },
            FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER),
        )
        if (video) stage.addView(previewHost { SharedPreviewAffordancePill("↕", contentDescription = "Drag vertically to reorder and long-press to remove clips.", modifier = Modifier.size(44.dp), onClick = {}) }, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.BOTTOM or Gravity.END))
        // Transport controls are enabled only for video. For images the label shows the text
        // position and font size instead.
        val transport = previewHost { SharedTransportControls(
            durationLabel = if (video) "Extents: ${formatMillis(clipStart ?: 0)}–${formatMillis(clipEnd ?: duration)} · Clips: ${if (clipEnd != null) "1 of 1 used" else "none"}" else "Text: ${textX.toInt()},${textY.toInt()} · Font: ${font.toInt()}", enabled = video, playing = video && player?.isPlaying == true, durationTextStyle = previewText, primaryColor = Color(accent),
            onScrubStart = { player?.playWhenReady = false }, onSeek = { player?.seekTo(it) }, onScrubEnd = { player?.seekTo(it); player?.playWhenReady = true }, onPlayPause = { player?.playWhenReady = player?.isPlaying != true })
        }
        root.addView(transport, LinearLayout.LayoutParams(-1, -2))

        val controls = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = panel.rounded(); setPadding(dp(8), dp(4), dp(8), dp(4)) }
        root.addView(controls)
        val controlTitle = TextView(this).apply { setTextColor(ink); textSize = 20f; setTypeface(typeface, Typeface.BOLD); setPadding(dp(8), dp(6), dp(8), dp(2)) }
        controls.addView(controlTitle)
        val controlSummary = TextView(this).apply { setTextColor(ink); alpha = 0.75f; textSize = 12f; setPadding(dp(8), 0, dp(8), dp(6)) }
        controls.addView(controlSummary)

        controls.addView(previewHost { SharedDrawerTabs(listOf("Text", "Timing", "Style"), activeTab, Color(surface), previewText.color, Color(accent)) }, LinearLayout.LayoutParams(-1, -2))
        val tabStrip = LinearLayout(this).also(controls::addView)
        val panes = List(3) { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
        val paneScroll = ScrollView(this).apply { isFillViewport = true }.also { settingsScroll = it }
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Portrait pane height is 36% of the screen height in dp, clamped to 220..360. Example:
        // 800dp gives 288dp, and 500dp gives 180dp, which is raised to 220dp.
        controls.addView(paneScroll, LinearLayout.LayoutParams(-1, dp(if (landscape) 128 else (resources.configuration.screenHeightDp * 0.36f).toInt().coerceIn(220, 360))))
        // Dragging changes the pane height by delta, and the height never goes below 0.
        val resizeHandle = PanelResizeHandle(this, true) { delta -> paneScroll.layoutParams = paneScroll.layoutParams.also { it.height = (it.height + delta).toInt().coerceAtLeast(0) } }
        resizeHandle.text = "━"; resizeHandle.textSize = 20f; resizeHandle.setTextColor(ink); resizeHandle.alpha = .45f; resizeHandle.setBackgroundColor(android.graphics.Color.TRANSPARENT); resizeHandle.contentDescription = "Drag to resize text settings"
        // In landscape, stage, transport and controls are detached first, because a view cannot be
        // added while it still has a parent. They are then placed side by side in one weighted
        // row, and the settings scroll fills the controls' height.
        if (!landscape) controls.addView(resizeHandle, 0, LinearLayout.LayoutParams(-1, dp(24)))
        else { root.removeView(stage); root.removeView(transport); root.removeView(controls); val row = LinearLayout(this).also { root.addView(it, LinearLayout.LayoutParams(-1, 0, 1f)) }; val preview = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { row.addView(it, LinearLayout.LayoutParams(0, -1, 1f)) }; preview.addView(stage, LinearLayout.LayoutParams(-1, 0, 1f)); preview.addView(transport); row.addView(controls, LinearLayout.LayoutParams(0, -1, 1f)); paneScroll.layoutParams = LinearLayout.LayoutParams(-1, 0, 1f) }
        val tabButtons = mutableListOf<Button>()
        openEntry = { selectTab(paneScroll, controlTitle, controlSummary, tabStrip, panes, tabButtons, surface, ink, accent, panel, 0) }
        // finishEntry opens the Timing tab (index 1), and openEntry returns to Text (index 0).
        finishEntry = { selectTab(paneScroll, controlTitle, controlSummary, tabStrip, panes, tabButtons, surface, ink, accent, panel, 1) }
        // Back is handled in this order: leave fullscreen, then close an open effects panel. On
        // any tab but Timing it finishes; on Timing it returns to the Text tab.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) { override fun handleOnBackPressed() { when { fullscreen -> toggleFullscreen?.invoke(); closeEffects != null -> closeEffects?.invoke(); activeTab != 1 -> finish(); else -> openEntry?.invoke() } } })
        listOf("Text", "Timing", "Style").forEachIndexed { index, label -> tabButtons += button(ink, panel, tabStrip, label) { selectTab(paneScroll, controlTitle, controlSummary, tabStrip, panes, tabButtons, surface, ink, accent, panel, index) }.apply { contentDescription = "$label settings" } }

        panes[0].addView(previewHost { SharedTextField(script, "Text content", textStyle = previewText, minHeight = 168.dp, modifier = Modifier.fillMaxWidth()) }, LinearLayout.LayoutParams(-1, -2))
        addCaptionControls(panes[0], CaptionControlsPlacement.ENTRY, ink, surface, panel)
        caption(ink, panes[0], "Text color")
        panes[0].addView(colorChoices(ink, panel), LinearLayout.LayoutParams(-1, dp(48)))
        button(ink, panel, panes[0], "Aa   Style & size") { showAppearancePanel() }.also { b: Button -> b.contentDescription = "Text appearance settings"; b.setCompoundDrawablesWithIntrinsicBounds(0, 0, app.iso.gk.R.drawable.ic_arrow_right, 0) }
            .also { it.layoutParams = LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) }; it.gravity = Gravity.CENTER_VERTICAL; it.setPadding(dp(12), 0, dp(12), 0) }
        button(ink, panel, panes[0], "▷   Motion") { showMotionPanel() }.also { b: Button -> b.contentDescription = "Text motion settings"; b.setCompoundDrawablesWithIntrinsicBounds(0, 0, app.iso.gk.R.drawable.ic_arrow_right, 0) }
            .also { it.layoutParams = LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(6) }; it.gravity = Gravity.CENTER_VERTICAL; it.setPadding(dp(12), 0, dp(12), 0) }
        caption(ink, panes[0], "Drag the outlined text to move it. Drag the corner handle to resize it.")
        // The preview speed is restored here, before the player exists, so the player below starts
        // at this speed.
        setPreviewSpeed(savedInstanceState?.getFloat("previewSpeed", 1f) ?: 1f)

        panes[0].addView(previewHost { SharedRangeSlider(font, { font = it; rebuild() }, "Font size", "${font.toInt()}px", previewText.color, Modifier.fillMaxWidth(), MaterialTheme.colorScheme.copy(primary = Color(panel), onPrimary = previewText.color)) { Text("Font size: ${font.toInt()}", style = previewText) } }, LinearLayout.LayoutParams(-1, -2))

        val timingFont = FontFamily(TextView(this).typeface)
        val pipTextStyle = TextStyle(color = Color(ink), fontSize = 10.sp, fontFamily = timingFont)
        panes[1].addView(timingHost { SharedCompositionRangeTimeline(clipStart ?: 0, clipEnd ?: duration, duration, previewSpeed, Color(surface), pipTextStyle, Modifier.fillMaxWidth()) {
            // A start at or before 0 becomes null, and an end at or past duration becomes null.
            // Null means that edge is not clipped. Example: duration 10000 with range 0..10000
            // leaves both null.
            clipStart = it.first.takeUnless { value -> value <= 0 }; clipEnd = it.second.takeUnless { value -> value >= duration }; rebuild()
        } }, LinearLayout.LayoutParams(-1, -2))
        val timingInsets = mutableStateOf(24.dp)
        val timingRange = timingHost {
            // The initial selection is taken from the clip values once. Later changes made through
            // the timeline above do not move this slider.
            var selection by remember { mutableStateOf((clipStart ?: 0L).toFloat()..(clipEnd ?: duration).toFloat()) }
            Column(Modifier.fillMaxWidth().padding(horizontal = timingInsets.value)) {
                Text("${formatMillis(selection.start.toLong())}–${formatMillis(selection.endInclusive.toLong())}", style = pipTextStyle)
                RangeSlider(
                    value = selection,
                    onValueChange = {
                        selection = it
                        clipStart = it.start.toLong().takeUnless { start -> start <= 0 }
                        clipEnd = it.endInclusive.toLong().takeUnless { end -> end >= duration }
                        rebuild()
                    },
                    valueRange = 0f..duration.toFloat(),
                    colors = SliderDefaults.colors(thumbColor = Color(accent), activeTrackColor = Color(accent)),
                )
            }
        }
        timingRange.tag = "shared.text.timing.range"
        // The left system-bar inset comes in pixels and is converted to dp before adding the 24dp
        // base. Example: 48px at density 2 gives 48dp of padding.
        ViewCompat.setOnApplyWindowInsetsListener(timingRange) { view, insets -> val value = insets.getInsets(WindowInsetsCompat.Type.systemBars()); timingInsets.value = (24 + value.left / view.resources.displayMetrics.density).dp; insets }
        panes[1].addView(timingRange, LinearLayout.LayoutParams(-1, -2))
        addCaptionControls(panes[1], CaptionControlsPlacement.TIMING, ink, surface, panel)
        // The timed checkbox and duration button apply only to images, since video already has a
        // length.
        SharedCheckboxControls.add(panes[1], "Timed · save as video", { showTimedTip() }, checkBox = CheckBox(this).apply { setTextColor(ink) }, state = timedState, onCheckedChange = { setTimedChecked(it) }).visibility = if (video) View.GONE else View.VISIBLE
        durationButton = button(ink, panel, panes[1], "Duration") { pickDuration() }
        durationButton.visibility = if (video) View.GONE else View.VISIBLE

        val contentCard = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = surface.rounded(); setPadding(dp(8), dp(6), dp(8), dp(6)) }
        caption(ink, contentCard, "Text content")
        val contentRow = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }.also(contentCard::addView)
        contentPreview = TextView(this).apply { setTextColor(ink); textSize = 12f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        contentRow.addView(contentPreview, LinearLayout.LayoutParams(0, dp(48), 1f))
        button(ink, panel, contentRow, "✎ Edit") { selectTab(paneScroll, controlTitle, controlSummary, tabStrip, panes, tabButtons, surface, ink, accent, panel, 0) }.apply { contentDescription = "Edit text content"; layoutParams = LinearLayout.LayoutParams(dp(72), dp(48)) }
        caption(ink, panes[2], "Text color")
        val colors = colorChoices(ink, panel)
        panes[2].addView(colors, LinearLayout.LayoutParams(-1, dp(48)))
        val sizeRow = LinearLayout(this)
        panes[2].addView(sizeRow)
        // Smaller and Larger are not clamped to 16 the way dragging is, and they are not exact
        // inverses: 100 × 1.15 × 0.85 = 97.75.
        button(ink, panel, sizeRow, "Smaller") { font *= .85f; rebuild() }
        button(ink, panel, sizeRow, "Larger") { font *= 1.15f; rebuild() }
        caption(ink, panes[2], "You can also drag the corner handle to resize the text.")
        // A restored tab index is clamped to the three panes.
        selectTab(paneScroll, controlTitle, controlSummary, tabStrip, panes, tabButtons, surface, ink, accent, panel, savedInstanceState?.getInt("tab", 0)?.coerceIn(0, 2) ?: 0)

        val exportBar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; background = panel.rounded(); setPadding(dp(8), dp(4), dp(8), dp(4)) }
        root.addView(exportBar, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(4) })
        val exportBody = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also { exportBar.addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
        status = TextView(this).apply { setTextColor(ink); textSize = 12f; setPadding(dp(4), dp(4), dp(4), dp(4)) }.also(exportBody::addView)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100; visibility = View.GONE }.also { exportBody.addView(it, LinearLayout.LayoutParams(-1, dp(5))) }
        val expand = ImageButton(this).apply { setImageResource(app.iso.gk.R.drawable.ic_expand_viewer); imageTintList = ColorStateList.valueOf(ink); contentDescription = "Expand text preview"; setBackgroundResource(app.iso.gk.R.drawable.shape_circular_transparent) }
        stage.addView(expand, FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END or Gravity.BOTTOM).apply { bottomMargin = if (video) dp(52) else 0 })
        // Fullscreen hides everything except the stage. The stage is relaid out so it can claim
        // the freed space.
        toggleFullscreen = { fullscreen = !fullscreen; val focused = fullscreen; header.visibility = if (focused) View.GONE else View.VISIBLE; controls.visibility = if (focused) View.GONE else View.VISIBLE; transport.visibility = if (focused) View.GONE else View.VISIBLE; exportBar.visibility = if (focused) View.GONE else View.VISIBLE; expand.isActivated = focused; stage.requestLayout() }
        expand.setOnClickListener { toggleFullscreen?.invoke() }
        setContentView(root)
        backgroundWork = EditorBackgroundWork(this, { startBackgroundExport() }, { cancelBackgroundExport() }, { onBackgroundExportDone() })
        val backgroundColumn = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }.also { exportBar.addView(it, LinearLayout.LayoutParams(dp(148), -2)) }
        backgroundWork.addButton(backgroundColumn)
        (backgroundColumn.getChildAt(0) as Button).apply { textSize = 11f; minimumWidth = 0; setPadding(dp(6), 0, dp(6), 0); setTextColor(ink); background = surface.rounded(); layoutParams = LinearLayout.LayoutParams(-1, dp(48)) }
        backgroundColumn.getChildAt(1).visibility = View.GONE
        backgroundColumn.getChildAt(0).contentDescription = "Continue in background. Keep obvoTo open until processing completes."

        // The background option is shown only while the progress bar is visible, and this is
        // re-checked on every layout pass.
        root.viewTreeObserver.addOnGlobalLayoutListener {
            backgroundColumn.visibility = if (progress.visibility == View.VISIBLE) View.VISIBLE else View.GONE }
        // Only a size change triggers rebuild; moving the stage without resizing does not.
        stage.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) rebuild() }
        lifecycleScope.launch {
            // CancellationException is rethrown so that leaving the screen does not show the error
            // toast. Any other failure while opening shows the toast and finishes.
            try {
                withContext(Dispatchers.IO) {
                    // inJustDecodeBounds reads only the image dimensions, with no pixel
                    // allocation. For video, missing or unparsable metadata leaves duration and
                    // height at 0. The retriever is released in finally, even when setDataSource
                    // throws.
                    if (!video) BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(source, it); height = it.outHeight }
                    else MediaMetadataRetriever().let { retriever -> try { retriever.setDataSource(source); duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0; height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0 } finally { retriever.release() } }
                }
                // The default font is 10% of the media height, for example 1080 gives 108. Saved
                // state may override it below.
                font = height * .10f
                // The player loops the whole clip. Both the player view and the image are inserted
                // at index 0 so they sit beneath the text overlay in others.
                if (video) { player = DecoderResources.createPlayer(this@TextCompositionActivity).apply { repeatMode = Player.REPEAT_MODE_ALL; setMediaItem(MediaItem.fromUri(source)); setPlaybackSpeed(previewSpeed); prepare() }
                    layoutInflater.inflate(app.iso.gk.R.layout.pip_composition_player, media, false).let { it as PlayerView }.apply { this.player = this@TextCompositionActivity.player; useController = false }.also { media.addView(it, 0, FrameLayout.LayoutParams(-1, -1)) } }
                else ImageView(this@TextCompositionActivity).apply { scaleType = ImageView.ScaleType.FIT_XY }.also { media.addView(it, 0, FrameLayout.LayoutParams(-1, -1)); Glide.with(this@TextCompositionActivity).load(source).into(it) }
                // restoring stays true only while saved values are reapplied, and it is cleared
                // before the first rebuild.
                restoring = true
                savedInstanceState?.let {
                    replaceScript(it.getString("script", "")); textX = it.getFloat("px", textX); textY = it.getFloat("py", textY); font = it.getFloat("font", font)
                    // Only images restore duration from saved state; for video it always comes
                    // from metadata.
                    setSpeed(it.getDouble("speed", speed)); color = it.getInt("color", color); if (!video) duration = it.getLong("duration", duration)
                    // A saved -1 marks an unclipped edge and is mapped back to null.
                    clipStart = it.getLong("a", -1).takeIf { start -> start >= 0 }; clipEnd = it.getLong("b", -1).takeIf { end -> end >= 0 }
                    setWordCaptions(it.getBoolean("words")); setTimedChecked(it.getBoolean("timed")); position = it.getLong("position"); player?.seekTo(position) }
                val deserializedSections = savedInstanceState?.getParcelableArrayList<Bundle>("sections")
                if (!deserializedSections.isNullOrEmpty()) {
                    // Sections are loaded after the per-field restore, so the selected section's
                    // values win. The saved index is clamped into range, and the !! cannot fail
                    // because a non-empty list implies saved state exists.
                    sections += deserializedSections.map { sectionFrom(it) }; selectedSection = savedInstanceState!!.getInt("selectedSection", 0).coerceIn(0, sections.lastIndex); loadSection(sections[selectedSection]) }
                restoring = false
                setReady(true)
                rebuild()
            } catch (error: Exception) { if (error is CancellationException) throw error; Toast.makeText(this@TextCompositionActivity, "Unable to open media", Toast.LENGTH_LONG).show(); finish() }
        }
    }

}
