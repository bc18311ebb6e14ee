/*
 * Runs the backup and restore screen as a Compose page inside a ComposeView, with manual controls
 * (pick categories, prepare, review, save, load, restore) and automatic-schedule controls backed
 * by BackupSchedule preferences. User actions call into the model. The model's LiveData comes back
 * to the UI in two ways: status, progress and per-category results are copied into snapshot state,
 * while busy, preview, review and audit changes increment screenRevision. Blocks remembered with
 * revision as their key then re-read the model and preferences. pendingSaveCategories carries the
 * chosen categories across a system picker launch to its result callback.
 */
package app.iso.gk.ui

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.iso.gk.R
import app.iso.gk.database.GalleryDatabase
import app.iso.gk.utils.BackupProgress
import app.iso.gk.utils.BackupReadOnly
import app.iso.gk.utils.BackupSchedule
import app.iso.gk.utils.SettingsBackup
import app.iso.gk.utils.openAllFilesAccessSettings
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.IntervalStepper
import app.obvoto.shared.controls.ScreenHeader
import app.obvoto.shared.controls.SettingsActionRow
import app.obvoto.shared.controls.SettingsSectionHeading
import app.obvoto.shared.screens.BackupCategoryOption
import app.obvoto.shared.screens.BackupOperationProgress
import app.obvoto.shared.screens.BackupPageLayout
import app.obvoto.shared.screens.BackupScheduleContent
import app.obvoto.shared.screens.BackupSettingsStyle
import app.obvoto.shared.screens.BackupStatusMessage
import app.obvoto.shared.screens.PortableBackupAction
import app.obvoto.shared.screens.PortableBackupManualContent
import com.google.android.material.color.MaterialColors
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject

/**
 * Hilt-injected activity; all theme colours and text styles are read from off-screen TextViews
 * through MaterialColors rather than from a Compose theme file.
 */
@AndroidEntryPoint(ThemedActivity::class)
class BackupRestoreActivity : Hilt_BackupRestoreActivity() {

    /**
     * Assigned in onCreate before any observer or composition runs; the result callbacks below
     * read it only when a picker returns, which is after onCreate.
     */
    private lateinit var model: BackupRestoreModel

    /**
     * Restore-in-replace-mode flag, backed by snapshot state so toggling it recomposes; it
     * survives recreation via onSaveInstanceState. ScheduleControls declares a local replace that
     * shadows this field and holds the schedule preference instead.
     */
    private var replace by mutableStateOf(false)
    /**
     * Counter read at the top of the page's composition, so every increment recomposes the page
     * and invalidates every remember(revision) block below.
     */
    private val screenRevision = mutableIntStateOf(0)
    private val statusMessage = mutableStateOf("")
    private val categoryResults = mutableStateOf<Map<SettingsBackup.Category, String>>(emptyMap())
    private val displayedProgress = mutableStateOf<BackupProgress?>(null)

    /**
     * Filled by Hilt during super.onCreate, so it is first read only after that call.
     */
    @Inject lateinit var database: GalleryDatabase

    /**
     * Accepted only on RESULT_OK and while BackupReadOnly.active is false; the picked path arrives
     * as a string extra.
     */
    private val scheduleFolder = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && !BackupReadOnly.active) {
            result.data?.getStringExtra("app.iso.gk.SOURCE_PATH")?.let { folder ->
                BackupSchedule.prefs(this).edit().putString("folder", folder).apply()
                BackupSchedule.schedule(this)
                refresh()
            }
        }
    }

    /**
     * Categories come from the set captured at launch, falling back to the live selection when
     * none was captured.
     */
    private val create = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip"),
    ) { uri ->
        val categories = model.pendingSaveCategories
            ?: model.selected.toSet()
        // Cleared even when the user cancels (uri is null), so a later launch never reuses a stale
        // set.
        model.pendingSaveCategories = null
        uri?.let { model.save(it, categories) }
    }

    /**
     * Unlike create, there is no fallback here: without a captured set nothing is saved.
     */
    private val newBackupFolder = registerForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        val categories = model.pendingSaveCategories
        model.pendingSaveCategories = null
        if (uri != null && categories != null) {
            model.save(uri, categories, true)
        }
    }

    private fun chooseBackupDestination(categories: Set<SettingsBackup.Category>) {
        // Ignored while an operation is running or when nothing is chosen.
        if (model.busy.value == true || categories.isEmpty()) return
        // Copied so later checkbox changes cannot alter the set that will be saved.
        model.pendingSaveCategories = categories.toSet()
        // Suggests a name of the form obvoTo-yyyyMMdd-HHmmss.obvoto; Locale.ROOT keeps the
        // digits ASCII whatever the device locale.
        create.launch(
            "obvoTo-${
                SimpleDateFormat(
                    "yyyyMMdd-HHmmss",
                    Locale.ROOT,
                ).format(Date())
            }.obvoto",
        )
    }

    private fun chooseNewBackupFolder(categories: Set<SettingsBackup.Category>) {
        if (model.busy.value == true || categories.isEmpty()) return
        model.pendingSaveCategories = categories.toSet()
        // Same guards as chooseBackupDestination; the tree picker opens with no starting location.
        newBackupFolder.launch(null)
    }

    /**
     * A cancelled pick gives null and is ignored.
     */
    private val open = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { model.load(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model must exist before the observers are added and before attachPage composes the
        // page.
        model = BackupRestoreModel.shared(application, database)
        // Restored before the first composition, so the page never shows the default first.
        replace = savedInstanceState?.getBoolean("replace") ?: false
        // Back always closes the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        })
        // The page reads busy, preview, backupReview and referenceAudit through .value, which
        // Compose does not track, so these observers bump the revision to force recomposition.
        model.busy.observe(this) { refresh() }
        // These three are copied into snapshot state that composition reads directly, so no
        // revision bump is needed.
        model.status.observe(this) { statusMessage.value = it.orEmpty() }
        model.preview.observe(this) { refresh() }
        model.backupReview.observe(this) { refresh() }
        model.referenceAudit.observe(this) { refresh() }
        model.operationProgress.observe(this) { displayedProgress.value = it }
        model.categoryResults.observe(this) { categoryResults.value = it.orEmpty() }
        attachPage()
    }

    /**
     * Composable for the manual section; the revision parameter exists only to key the remembered
     * reads.
     */
    @Composable
    private fun ManualBackupControls(
        busy: Boolean,
        revision: Int,
    ) {
        // Asked of the model only when the revision changes, not on every recomposition.
        val hasRecovery = remember(revision) {
            model.backup.hasRecovery()
        }
        // Off-screen views used only to resolve theme attributes, default typeface and text
        // colour; remember keeps one instance per composition.
        val titleReference = remember { TextView(this).apply { textSize = 16f } }
        val detailReference = remember { TextView(this).apply { textSize = 12f } }
        val surface = Color(MaterialColors.getColor(titleReference, R.attr.colorSurface))
        val onSurface = Color(MaterialColors.getColor(titleReference, R.attr.colorOnSurface))
        val primary = Color(MaterialColors.getColor(titleReference, R.attr.colorPrimary))
        val onPrimary = Color(MaterialColors.getColor(titleReference, R.attr.colorOnPrimary))
        // Material 3 colours follow the system night mode, seeded from the view theme.
        val theme =
            if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                darkColorScheme(
                    primary = primary,
                    onPrimary = onPrimary,
                    surface = surface,
                    onSurface = onSurface,
                    surfaceContainerHigh = surface,
                )
            } else {
                lightColorScheme(
                    primary = primary,
                    onPrimary = onPrimary,
                    surface = surface,
                    onSurface = onSurface,
                    surfaceContainerHigh = surface,
                )
            }

        MaterialTheme(colorScheme = theme) {
            // Local copy of the selection, seeded from the model and reseeded on each revision, so
            // a checkbox redraws at once without a full refresh.
            val selection = remember(revision) { mutableStateOf(model.selected.toSet()) }
            val density = LocalDensity.current

            fun color(attr: Int): Color = Color(MaterialColors.getColor(titleReference, attr))

            // TextView.getTextSize is in pixels; toSp divides by density and font scale. For
            // example, 32 px at density 2.0 and font scale 1.0 becomes 16.sp.
            fun text(reference: TextView): TextStyle = TextStyle(
                color = Color(reference.currentTextColor),
                fontFamily = FontFamily(reference.typeface),
                fontSize = with(density) { reference.textSize.toSp() },
            )

            // Rebuilt on each recomposition from the reference views; one of its colours is the
            // secondary text colour at 12% alpha.
            val style = BackupSettingsStyle(
                text(titleReference),
                text(detailReference).copy(color = color(android.R.attr.textColorSecondary)),
                primary,
                onPrimary,
                color(R.attr.colorSurfaceVariant),
                color(R.attr.colorOnSurfaceVariant),
                color(R.attr.colorOutline),
                color(android.R.attr.textColorSecondary).copy(alpha = 0.12f),
                48.dp,
            )
            // Read once per composition and captured by the restore callback below.
            val staged = model.staged

            val categories = SettingsBackup.Category.entries.map { category ->
                val selected = selection.value.contains(category)
                // While a staged backup exists, only categories it contains can be toggled. For
                // example, a backup holding only one category leaves every other checkbox
                // disabled.
                val enabled = !busy && (staged == null || staged.categories.contains(category))
                val status = categoryResults.value[category]
                // Retry is offered only after a backup attempt and only for selected categories,
                // and it prepares just that one category.
                val retryCategory: (() -> Unit)? = if (model.hasBackupAttempt && selected) {
                    {
                        model.prepareBackup(setOf(category))
                    }
                } else {
                    null
                }

                // Checking a box updates the model first, then mirrors it into the local
                // selection.
                BackupCategoryOption(
                    category.title,
                    selected,
                    enabled,
                    status,
                    retryCategory,
                    { checked ->
                        if (checked) {
                            model.selected.add(category)
                        } else {
                            model.selected.remove(category)
                        }
                        selection.value = model.selected.toSet()

                        // A changed selection drops the preview of a staged backup.
                        if (model.staged != null) {
                            model.preview.value = null
                        }
                        // SAVE_REVIEWED and SAVE_IN_FOLDER take their categories from
                        // model.preparedBackup, so this is cleared whenever the selection changes.
                        model.clearPreparedBackup()
                    },
                )
            }

            // Keyed on the staged backup, so a different one discards all state remembered inside
            // the content.
            key(staged) {
                PortableBackupManualContent(
                    style,
                    categories,
                    busy,
                    model.hasBackupAttempt,
                    hasRecovery,
                    staged != null,
                    model.backupReview.value,
                    model.preview.value,
                    model.referenceAudit.value,
                    replace,
                    {
                        // Writes the activity field, so the choice is saved across recreation.
                        replace = it
                    },
                    { action ->
                        when (action) {
                            // Prepares from the current selection.
                            PortableBackupAction.PREPARE -> model.prepareBackup(model.selected.toSet())
                            PortableBackupAction.SAVE_REVIEWED -> {
                                // Does nothing when no prepared backup exists.
                                model.preparedBackup?.categories?.let(::chooseBackupDestination)
                            }
                            PortableBackupAction.SAVE_IN_FOLDER -> {
                                // Falls back to the live selection when nothing is prepared.
                                val categories = model.preparedBackup?.categories ?: model.selected.toSet()
                                chooseNewBackupFolder(categories)
                            }
                            PortableBackupAction.MANAGE_ACCESS -> openAllFilesAccessSettings(this)
                            PortableBackupAction.LOAD -> {
                                open.launch(arrayOf("application/zip", "application/octet-stream", "*/*"))
                            }
                            PortableBackupAction.LOAD_RECOVERY -> {
                                // Recovery always runs in replace mode, and the switch shows it.
                                replace = true
                                model.recovery()
                            }
                            PortableBackupAction.REVIEW -> model.review()
                            PortableBackupAction.AUDIT_REFERENCES -> model.auditReferences()
                        }
                    },
                    { replaceRequested ->
                        // Only restore the backup this screen was composed for.
                        if (staged != null &&
                            model.staged === staged &&
                            model.busy.value != true &&
                            model.selected.isNotEmpty()
                        ) {
                            // Uses the mode passed by the content, not the replace field.
                            model.restore(replaceRequested)
                        }
                    },
                )
            }
        }
    }

    /**
     * Composable for the automatic section; every value below is cached per revision and re-read
     * from BackupSchedule after each write.
     */
    @Composable
    private fun ScheduleControls(
        busy: Boolean,
        revision: Int,
    ) {
        val prefs = BackupSchedule.prefs(this)
        val enabled = remember(revision) {
            mutableStateOf(BackupSchedule.enabled(this))
        }
        // Shadows the activity's replace field; this one is the schedule preference.
        val replace = remember(revision) {
            mutableStateOf(BackupSchedule.replace(this))
        }
        val keepDays = remember(revision) {
            mutableStateOf(BackupSchedule.days(this))
        }
        val folder = remember(revision) { BackupSchedule.folder(this) }
        // Minutes since midnight, shown as HH:MM. For example, 570 gives 09:30.
        val minutes = remember(revision) { BackupSchedule.minutes(this) }
        val titleReference = remember { TextView(this).apply { textSize = 16f } }
        val detailReference = remember { TextView(this).apply { textSize = 12f } }

        fun color(attr: Int): Color = Color(MaterialColors.getColor(titleReference, attr))

        SettingsSectionHeading(
            "AUTOMATIC BACKUP",
            TextStyle(
                color = color(R.attr.colorPrimary),
                fontSize = 12.sp,
                fontFamily = FontFamily(detailReference.typeface),
            ),
        )

        val density = LocalDensity.current
        val style = BackupSettingsStyle(
            TextStyle(
                color = Color(titleReference.currentTextColor),
                fontFamily = FontFamily(titleReference.typeface),
                fontSize = with(density) { titleReference.textSize.toSp() },
            ),
            TextStyle(
                color = color(android.R.attr.textColorSecondary),
                fontFamily = FontFamily(detailReference.typeface),
                fontSize = with(density) { detailReference.textSize.toSp() },
            ),
            color(R.attr.colorPrimary),
            color(R.attr.colorOnPrimary),
            color(R.attr.colorSurfaceVariant),
            color(R.attr.colorOnSurfaceVariant),
            color(R.attr.colorOutline),
            color(android.R.attr.textColorSecondary).copy(alpha = 0.12f),
            48.dp,
        )

        // Toggles are disabled while an operation is running; the trailing lambda supplies the
        // retention stepper.
        BackupScheduleContent(
            enabled.value,
            folder,
            String.format(
                Locale.getDefault(),
                "%02d:%02d",
                minutes / 60,
                minutes % 60,
            ),
            replace.value,
            !busy,
            !busy,
            style,
            { next ->
                if (next && folder.isBlank()) {
                    // Enabling is refused until a folder is set; disabling is always allowed.
                    Toast.makeText(
                        this,
                        "Choose a backup folder first",
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    // After the write and reschedule, enabled is re-read from BackupSchedule
                    // instead of trusting next.
                    prefs.edit().putBoolean("enabled", next).apply()
                    BackupSchedule.schedule(this)
                    enabled.value = BackupSchedule.enabled(this)
                }
            },
            {
                // The chosen folder comes back through scheduleFolder.
                scheduleFolder.launch(
                    Intent(
                        this,
                        DuplicateFolderPickerActivity::class.java,
                    )
                )
            },
            {
                // Opens at the stored time. A pick of 21:15 is stored as 21 * 60 + 15 = 1275, then
                // the page refreshes because minutes is cached per revision.
                TimePickerDialog(
                    this,
                    { _, hour, value ->
                        prefs.edit().putInt("minutes", hour * 60 + value).apply()
                        BackupSchedule.schedule(this)
                        refresh()
                    },
                    minutes / 60,
                    minutes % 60,
                    DateFormat.is24HourFormat(this),
                ).show()
            },
            { next ->
                prefs.edit().putBoolean("replace", next).apply()
                // Re-read after the write, like enabled.
                replace.value = BackupSchedule.replace(this)
            },
        ) {
            // Range 1 to 365, with "day" only at 1. Each step adds delta to the stored value, not
            // the shown one, and clamps it: 365 + 1 stays 365, and 1 - 1 stays 1.
            IntervalStepper(
                "Keep backups for ${keepDays.value} ${
                    if (keepDays.value == 1) "day" else "days"
                }",
                keepDays.value,
                1,
                365,
                !busy,
                "Decrease backup retention",
                "Increase backup retention",
                style.title,
                TextStyle(
                    color = color(R.attr.colorOnSecondary),
                    fontSize = 16.sp,
                    fontFamily = FontFamily(titleReference.typeface),
                ),
                color(R.attr.colorSecondary),
            ) { delta ->
                prefs.edit()
                    .putInt(
                        "days",
                        (BackupSchedule.days(this) + delta).coerceIn(1, 365),
                    )
                    .apply()
                // Re-read so the label shows what was actually stored after clamping.
                keepDays.value = BackupSchedule.days(this)
            }
        }

        // Uses the detail view's own colour instead of the secondary colour in style.detail.
        BasicText(
            "Runs daily when Android allows background work. Old automatic backups are removed " +
                    "only after a new backup is verified. Manual backups and other apps\u2019 backups are kept.",
            modifier = Modifier.padding(8.dp),
            style = style.detail.copy(color = Color(detailReference.currentTextColor)),
        )

        // Shown only when BackupSchedule has a stored result; it is re-read per revision.
        val result = remember(revision) { BackupSchedule.lastResult(this) }

        result?.let { value ->
            val view = remember { TextView(this) }
            // Styled from a default TextView, so it takes the theme's standard text size.
            val resultStyle = TextStyle(
                color = Color(view.currentTextColor),
                fontFamily = FontFamily(view.typeface),
                fontSize = with(density) { view.textSize.toSp() },
            )

            BackupStatusMessage(
                value,
                resultStyle,
                Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
            )
        }
    }

    /**
     * Builds the whole screen; the strategy disposes the composition when the view leaves the
     * window.
     */
    private fun attachPage() {
        val page = ComposeView(this)
        page.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
        )
        page.setContent {
            // Reading intValue here is what subscribes the page to refresh().
            val revision = screenRevision.intValue
            // A plain LiveData read; it is updated through the revision bump from the busy
            // observer.
            val busy = model.busy.value == true
            val headerReference = remember { TextView(this) }
            val headerTitleReference = remember {
                // The 22f value is the header title size in sp.
                TextView(this).apply { textSize = 22f }
            }
            val density = LocalDensity.current

            fun style(view: TextView): TextStyle = TextStyle(
                color = Color(view.currentTextColor),
                fontFamily = FontFamily(view.typeface),
                fontSize = with(density) { view.textSize.toSp() },
            )

            fun color(attr: Int): Color = Color(MaterialColors.getColor(headerReference, attr))

            val primary = color(R.attr.colorPrimary)

            BackupPageLayout(
                {
                    ManualBackupControls(busy, revision)
                },
                {
                    ScheduleControls(busy, revision)
                },
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 20.dp),
                header = {
                    ScreenHeader("Backup & restore", style(headerTitleReference)) {
                        // Close and back both just finish the activity.
                        HeaderAction("Close", ::finish) {
                            Icon(
                                painterResource(R.drawable.ic_close),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = Color(headerTitleReference.currentTextColor),
                            )
                        }
                    }
                },
                operation = {
                    if (busy) {
                        // Shown only while busy; its click finishes the screen exactly like Close.
                        SettingsActionRow(
                            "Proceed in background",
                            "Browse the app while changes are locked",
                            style(headerReference).copy(fontSize = 16.sp),
                            style(headerReference).copy(fontSize = 12.sp),
                            color(android.R.attr.textColorSecondary),
                            color(android.R.attr.textColorSecondary).copy(alpha = 0.12f),
                            onClick = ::finish,
                        )

                        val progress = displayedProgress.value
                        // Progress arrives on a 0 to 1000 scale, so 250 becomes 0.25. Null or
                        // indeterminate progress passes null.
                        BackupOperationProgress(
                            progress?.takeIf { !it.indeterminate }?.let { it.value / 1000f },
                            Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 12.dp),
                            progress?.label(),
                            style(headerReference),
                            primary,
                            color(R.attr.colorSurfaceVariant),
                            8.dp,
                        )
                    }
                },
                status = {
                    SettingsSectionHeading(
                        "STATUS",
                        style(headerReference).copy(color = primary, fontSize = 12.sp),
                    )

                    BackupStatusMessage(
                        statusMessage.value,
                        style(headerReference),
                        Modifier.padding(8.dp),
                    )
                },
            )
        }

        // Pads the page by the system bar insets and returns the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(page) { view, insets ->
            val air = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(air.left, air.top, air.right, air.bottom)
            insets
        }
        setContentView(page)
        // Requested after setContentView so the listener runs for the first layout.
        ViewCompat.requestApplyInsets(page)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the replace flag needs saving; schedule values live in preferences and selection
        // lives in the model.
        outState.putBoolean("replace", replace)
        super.onSaveInstanceState(outState)
    }

    private fun refresh() {
        // Called from observers and picker callbacks; each call recomposes the page and
        // invalidates every revision-keyed read.
        screenRevision.intValue++
    }
}
