/*
 * Shows a full-height side sheet docked to the end edge, with content chosen by the page argument.
 * The main page binds the inflated settings layout; any other page is built in code from a
 * GroupedMenuUi. Each main-page setting follows the same steps: read the stored value from
 * SettingsSharedPrefs, let the choices change only a local pending value, then on Apply write it
 * back, refresh the summary, hide the options and post a fragment result tagged with the sort
 * target. showStorage and setCache fill the storage and cache rows, and the revoke and cache-clear
 * helpers are handed this fragment.
 */
package app.iso.gk.ui.offcanvas

import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.iso.gk.BuildConfig
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.ui.BackupRestoreActivity
import app.iso.gk.databinding.OffCanvasSettingsBinding
import app.iso.gk.release.ReleaseNotes
import app.iso.gk.ui.dialog.LanguageDialog
import app.iso.gk.utils.GalleryCache
import app.iso.gk.utils.LibrarySortMode
import app.iso.gk.utils.LibraryViewType
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.SettingsSortTarget
import app.iso.gk.utils.openAllFilesAccessSettings
import app.obvoto.shared.screens.SyncSettingsDestination
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The settings side sheet. Its main page (off_canvas_settings) sets the view type, columns, album
 * previews and sort order of the screen it was opened from ([SettingsSortTarget] in the
 * "sortTarget" argument), theme, language, storage and cache; the other pages ("organizer",
 * "automation", "duplicates", "advanced", "sync") are built with [GroupedMenuUi]. The screens learn
 * of changes through the activity's fragment results `settingsOffCanvas*Changed`.
 */
open class SettingsOffCanvas : DialogFragment() {
    companion object {
        /**
         * The highest column count offered; the column choices list 1 to 8.
         */
        private const val MAX_COLUMNS = 8
        /**
         * Marks the group of revoke buttons, so showStorage can find it and remove it before
         * rebuilding.
         */
        private const val REVOKE_TAG = "storage-revoke"

        internal fun newInstance(target: SettingsSortTarget) = SettingsOffCanvas().apply {
            // Only the enum's name is stored. The target property turns it back into the enum.
            arguments = bundleOf("sortTarget" to target.name)
        }

        /** Opens the sheet on its Sync page, unless a settings sheet is already shown. */
        fun showSync(manager: FragmentManager) {
            // Shows nothing in two cases. If the manager has saved its state, show would throw. If
            // a fragment tagged "settings" already exists, repeated calls must still open only one
            // sheet.
            if (manager.isStateSaved || manager.findFragmentByTag("settings") != null) return
            SettingsOffCanvas().apply { arguments = bundleOf("initialPage" to "sync") }.show(manager, "settings")
        }
    }

    /** The page the sheet opens on; subclasses may fix it. */
    open val initialPage: String get() = arguments?.getString("initialPage") ?: "main"

    /**
     * Set in onCreateView and cleared in onDestroyView. binding throws outside that span, so async
     * code reads _binding and stops when it is null.
     */
    private var _binding: OffCanvasSettingsBinding? = null
    internal val binding get() = _binding!!
    /**
     * The cache rows that a running clear disables. Both are dropped with the view.
     */
    internal var cacheDetail: View? = null
    internal var thumbnailCacheDetail: View? = null
    /**
     * While a clear runs, these hold a label that is shown instead of the measured size. setCache
     * shows cacheLabel in preference to the size.
     */
    internal var cacheLabel: String? = null
    internal var thumbnailCacheLabel: String? = null
    /**
     * The column count chosen but not yet applied. It is a field so that adjustPendingColumns can
     * change it outside setUpMain.
     */
    private var pendingColumns = 0

    private val target: SettingsSortTarget
        get() = arguments?.getString("sortTarget")?.let { runCatching { SettingsSortTarget.valueOf(it) }.getOrNull() }
            ?: SettingsSortTarget.LIBRARY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No frame, so the sheet draws its own layout under the app theme.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // Fixed width from a dimension resource and full height. The sheet docks to the end
            // edge with its own window animation.
            setLayout(resources.getDimensionPixelSize(R.dimen.settings_off_canvas_width), ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.END)
            setWindowAnimations(R.style.SettingsOffCanvasAnimation)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = OffCanvasSettingsBinding.inflate(inflater, container, false)
        // binding is inflated before the branch, so it is set on every page, but only the main
        // page returns its root.
        if (initialPage == "main") setUpMain() else return page(initialPage)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Once the binding is null, async callbacks that check _binding stop touching views.
        _binding = null
        cacheDetail = null
        thumbnailCacheDetail = null
    }

    private fun notifyChanged(key: String) =
        requireActivity().supportFragmentManager.setFragmentResult(key, bundleOf("sortTarget" to target.name))

    private fun setUpMain() {
        val context = requireContext()
        val target = target
        // Makes the enum name readable. Example: OPENED_ALBUM becomes "Opened album".
        binding.txtSettingsTarget.text = target.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
        binding.btnCloseSettings.setOnClickListener { dismiss() }
        binding.btnDuplicateFolder.setOnClickListener {
            DuplicateFinderSheet().show(parentFragmentManager, "duplicate-finder")
            dismiss()
        }

        // Only the albums screen offers every view type. All other screens offer grid and list.
        val types = if (target == SettingsSortTarget.ALBUMS) LibraryViewType.entries else listOf(LibraryViewType.GRID, LibraryViewType.LIST)
        // A pick changes type at once, but it is saved only on Apply.
        var type = SettingsSharedPrefs.getLibraryViewType(target, context)
        binding.txtViewType.text = type.label()
        val typeChoices = SharedRadioChoices(context, types.map { it.label() }) { type = types[it] }
        typeChoices.selected = types.indexOf(type)
        binding.layoutChoices.addView(typeChoices.view)
        binding.btnViewType.setOnClickListener { binding.layoutViewTypeOptions.toggle() }
        binding.btnApplyViewType.setOnClickListener {
            // Music opened with the musicTracksLayout argument stores a separate track view type.
            // Every other case stores the type for its target.
            if (target == SettingsSortTarget.MUSIC && arguments?.getBoolean("musicTracksLayout") == true) {
                SettingsSharedPrefs.setMusicTracksViewType(type, context)
            } else {
                SettingsSharedPrefs.setLibraryViewType(target, type, context)
            }
            binding.txtViewType.text = type.label()
            binding.layoutViewTypeOptions.isVisible = false
            notifyChanged("settingsOffCanvasViewTypeChanged")
        }

        // Starts from the stored portrait count. The choices and adjustPendingColumns change it.
        pendingColumns = SettingsSharedPrefs.getPortraitSpanCount(target, context)
        binding.txtColumnCount.text = pendingColumns.toString()
        val columns = (1..MAX_COLUMNS).toList()
        val columnChoices = SharedRadioChoices(context, columns.map { it.toString() }) { pendingColumns = columns[it] }
        columnChoices.selected = columns.indexOf(pendingColumns)
        binding.columnChoices.addView(columnChoices.view)
        binding.btnColumnCount.setOnClickListener { binding.layoutColumnCountOptions.toggle() }
        binding.btnApplyColumnCount.setOnClickListener {
            SettingsSharedPrefs.setPortraitSpanCount(target, pendingColumns, context)
            binding.txtColumnCount.text = pendingColumns.toString()
            binding.layoutColumnCountOptions.isVisible = false
            // Column changes reuse the view-type result key.
            notifyChanged("settingsOffCanvasViewTypeChanged")
        }

        // Album previews apply only to the albums and music screens. The button is hidden
        // everywhere else.
        val albums = target == SettingsSortTarget.ALBUMS || target == SettingsSortTarget.MUSIC
        binding.btnPreviewCount.isVisible = albums
        if (albums) {
            var previews = SettingsSharedPrefs.getPortraitAlbumPreviewCount(context)
            var landscapePreviews = SettingsSharedPrefs.getLandscapeAlbumPreviewCount(context)
            binding.txtPreviewCount.text = previews.toString()
            // The counts an album tile can show; each step moves to the next or previous one.
            val counts = listOf(1, 2, 4)
            // lateinit because the callback refers to the very counters it is passed to.
            lateinit var previewCounters: SharedBrowseCounters
            // Steps through counts and clamps at both ends. From 2, a +1 step gives 4 and another
            // +1 stays at 4; from 1, a -1 step stays at 1. A stored value not in counts has index
            // -1, so +1 gives index 0 (value 1) and -1 is clamped to index 0 as well.
            previewCounters = SharedBrowseCounters(context, "album previews") { portrait, step ->
                if (portrait) previews = counts[(counts.indexOf(previews) + step).coerceIn(counts.indices)]
                else landscapePreviews = counts[(counts.indexOf(landscapePreviews) + step).coerceIn(counts.indices)]
                // Refreshes both labels after each step, so the shown values match the locals.
                previewCounters.portrait = previews.toString()
                previewCounters.landscape = landscapePreviews.toString()
            }
            previewCounters.portrait = previews.toString()
            previewCounters.landscape = landscapePreviews.toString()
            binding.previewChoices.addView(previewCounters.view)
            binding.btnPreviewCount.setOnClickListener { binding.layoutPreviewCountOptions.toggle() }
            // Saves both orientations together when Apply is pressed.
            binding.btnApplyPreviewCount.setOnClickListener {
                SettingsSharedPrefs.setPortraitAlbumPreviewCount(previews, context)
                SettingsSharedPrefs.setLandscapeAlbumPreviewCount(landscapePreviews, context)
                binding.txtPreviewCount.text = previews.toString()
                binding.layoutPreviewCountOptions.isVisible = false
                notifyChanged("settingsOffCanvasPreviewCountChanged")
            }
        }

        // Every sort mode is offered on every screen.
        val modes = LibrarySortMode.entries
        var mode = SettingsSharedPrefs.getSortMode(target, context)
        binding.txtSorting.text = mode.label()
        val sortChoices = SharedRadioChoices(context, modes.map { it.label() }) { mode = modes[it] }
        sortChoices.selected = modes.indexOf(mode)
        binding.sortChoices.addView(sortChoices.view)
        // The apply-to-all-albums option is shown only for an opened album.
        binding.applyAllAlbums.isVisible = target == SettingsSortTarget.OPENED_ALBUM
        binding.btnSorting.setOnClickListener { binding.layoutSortingOptions.toggle() }
        binding.btnApplySorting.setOnClickListener {
            SettingsSharedPrefs.setSortMode(target, mode, context)
            binding.txtSorting.text = mode.label()
            binding.layoutSortingOptions.isVisible = false
            notifyChanged("settingsOffCanvasSortChanged")
            // After a sort change, the Files screen also gets the result key of
            // FilesSettingsSheet.
            if (target == SettingsSortTarget.FILES) {
                requireActivity().supportFragmentManager.setFragmentResult(FilesSettingsSheet.RESULT, Bundle())
            }
        }

        binding.btnTheme.setOnClickListener { ThemeChooserSheet.show(parentFragmentManager) }
        // Shows the language name of the first locale in the current configuration.
        binding.txtCurrentLanguage.text = resources.configuration.locales[0].displayLanguage
        binding.btnLanguage.setOnClickListener { LanguageDialog().show(parentFragmentManager, "language") }
        binding.btnSettings.setOnClickListener {
            AdvancedSettingsOffCanvas().show(parentFragmentManager, "advanced-settings")
        }
        binding.btnCollections.isVisible = false
        binding.btnSdCardAccess.setOnClickListener { showStorage() }
        binding.btnDeleteCache.setOnClickListener { clearCache(false) }
        binding.txtVersionApp.text = "Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        binding.txtVersionApp.setOnClickListener { ReleaseNotes.show(requireContext()) }
        cacheDetail = binding.txtCache
        // The shared navigation row (with Recycle Bin) heads the sheet, as on the other off-canvas sheets.
        val menu = GroupedMenuUi(context)
        SheetNavigationActions.addTo(menu, this)
        // The folder tools are added only when the target is the Files screen.
        if (target == SettingsSortTarget.FILES) addFolderTools(menu.column)
        // Takes the menu's column out of its own scroll view and inserts it as the first child of
        // the view-type button's parent, so the navigation row sits above the settings.
        menu.scroll.removeView(menu.column)
        (binding.btnViewType.parent as ViewGroup).addView(menu.column, 0)
        // The views exist by now, so storage is filled and the async cache-size load starts.
        showStorage()
        setCache()
    }

    /** The Files sheet's folder tools; the tools show the value they were added with, so a change adds them anew. */
    private fun addFolderTools(parent: LinearLayout) {
        val context = requireContext()
        // Signals the Files screen. It runs both after the hidden-media toggle and as the tools'
        // own change callback.
        val filesChanged = { requireActivity().supportFragmentManager.setFragmentResult(FilesSettingsSheet.RESULT, Bundle()) }
        SharedFileFolderTools.add(parent, SettingsSharedPrefs.shouldShowHiddenMedia(context), { show ->
            SettingsSharedPrefs.setShowHiddenMedia(show, context)
            // Finds the current tools by their tag, removes them, then adds them again through
            // this function with the new value.
            parent.removeView(parent.findViewWithTag("shared.files.folder.tools"))
            addFolderTools(parent)
            filesChanged()
        }, filesChanged) { openAllFilesAccessSettings(context) }
    }

    private fun View.toggle() { isVisible = !isVisible }

    /**
     * Example: GRID becomes "Grid".
     */
    private fun LibraryViewType.label() = name.lowercase().replaceFirstChar { it.uppercase() }

    /**
     * Turns underscores into spaces and capitalizes only the first letter.
     */
    private fun LibrarySortMode.label() = name.lowercase().split('_').joinToString(" ").replaceFirstChar { it.uppercase() }

    /** Moves the pending column count one step, within 1..[maximum]. */
    internal fun adjustPendingColumns(increase: Boolean, maximum: Int) {
        // Clamps the step to the range. Example: 8 raised with maximum 8 stays 8, and 1 lowered
        // stays 1.
        pendingColumns = (pendingColumns + if (increase) 1 else -1).coerceIn(1, maximum)
        // Goes through _binding, so a call after onDestroyView only updates the count.
        _binding?.txtColumnCount?.text = pendingColumns.toString()
    }

    internal fun showPro() = ProSheet.showOnce(parentFragmentManager)

    /** Shows the free and total space of the storage and the folders granted to the app. */
    internal fun showStorage() {
        // Returns without doing anything when there is no view.
        val binding = _binding ?: return
        val context = requireContext()
        val data = context.filesDir
        // Reports free and total space of the volume that holds the app's files directory.
        binding.txtInternalStorage.text = "Internal storage: ${Formatter.formatFileSize(context, data.freeSpace)} free of ${Formatter.formatFileSize(context, data.totalSpace)}"
        val granted = SettingsSharedPrefs.getExternalMediaTreeUris(context)
        // Keeps only folders that are both stored in the prefs and still hold a persisted
        // permission. A stored URI without a permission is left out.
        val permissions = context.contentResolver.persistedUriPermissions.filter { it.uri in granted }
        binding.txtSdCardAccess.text = if (permissions.isEmpty()) "Not granted" else "${permissions.size} folder(s)"
        binding.txtSdStorage.isVisible = permissions.isNotEmpty()
        binding.txtSdStorage.text = permissions.joinToString("\n") { it.uri.lastPathSegment.orEmpty() }
        binding.txtExternalDriveStorage.isVisible = false
        // One Revoke button a granted folder, rebuilt on each call.
        binding.layoutStorageInfo.findViewWithTag<View>(REVOKE_TAG)?.let(binding.layoutStorageInfo::removeView)
        // With no granted folders, no button group is added after the old one is removed.
        if (permissions.isEmpty()) return
        val buttons = android.widget.LinearLayout(context).apply { orientation = android.widget.LinearLayout.VERTICAL; tag = REVOKE_TAG }
        permissions.forEach { permission ->
            buttons.addView(MaterialButton(context).apply {
                text = "Revoke ${permission.uri.lastPathSegment.orEmpty()}"
                setOnClickListener {
                    // Disabled at once so a second tap cannot start another revoke. The coroutine
                    // is tied to the view's lifecycle and ends with the view.
                    isEnabled = false
                    viewLifecycleOwner.lifecycleScope.launch { StorageRevokeAction(this@SettingsOffCanvas, this@apply, permission).run() }
                }
            })
        }
        // Places the buttons directly below the folder list.
        binding.layoutStorageInfo.addView(buttons, binding.layoutStorageInfo.indexOfChild(binding.txtSdStorage) + 1)
    }

    /** Shows the gallery cache size, or the label a running clear set. */
    internal fun setCache() {
        // Uses the application context, so the IO work keeps no reference to the fragment's
        // context.
        val context = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            // Any failure while loading leaves usage null.
            val usage = runCatching { withContext(Dispatchers.IO) { CacheUsageLoader(context).load() } }.getOrNull()
            val binding = _binding ?: return@launch
            // Order of preference: a clearing label, then the measured size, then plain "Cache".
            binding.txtCache.text = cacheLabel ?: usage?.let { "Cache: ${Formatter.formatFileSize(context, it.total)}" } ?: "Cache"
        }
    }

    /**
     * Disables the cache controls and sets the clearing label first. The clear then runs on the
     * view's lifecycle scope, with this fragment passed in.
     */
    private fun clearCache(thumbnailsOnly: Boolean) {
        binding.btnDeleteCache.isEnabled = false
        cacheDetail?.isEnabled = false
        thumbnailCacheDetail?.isEnabled = false
        // Only the label for the kind of cache being cleared changes.
        if (thumbnailsOnly) thumbnailCacheLabel = "Clearing…" else cacheLabel = "Clearing…"
        val context = requireContext()
        viewLifecycleOwner.lifecycleScope.launch { GalleryCacheClearer(thumbnailsOnly, context, this@SettingsOffCanvas).run() }
    }

    /** The pages other than main, each a [GroupedMenuUi] column. */
    private fun page(page: String): View {
        val menu = GroupedMenuUi(requireContext())
        // Any name not listed gets the Advanced title, and the else branch below gives it the
        // Advanced content too.
        menu.header(
            when (page) {
                "organizer" -> "Organizer"
                "automation" -> "Automation"
                "duplicates" -> "Duplicates"
                "sync" -> "Sync"
                else -> "Advanced"
            },
        ) { dismiss() }
        when (page) {
            "organizer", "automation" -> {
                menu.navigationButton("Automations") { AutomationsPage().show(parentFragmentManager, "automations") }
                menu.navigationButton("Notifications") { NotificationSettingsSheet.open(parentFragmentManager) }
            }
            "duplicates" -> {
                menu.column.addView(scanPriorityView(requireContext()))
                menu.navigationButton("Find duplicates") {
                    DuplicateFinderSheet().show(parentFragmentManager, "duplicate-finder")
                    dismiss()
                }
            }
            "sync" -> menu.addSyncSettings(onProRequired = { showPro() }) { destination ->
                if (destination == SyncSettingsDestination.NOTIFICATIONS) NotificationSettingsSheet.open(parentFragmentManager)
                else activity?.let { DeviceSyncFragment.open(it.supportFragmentManager) }
            }
            else -> {
                // Embeds the Compose viewer preferences in the View-based column.
                menu.column.addView(ComposeView(requireContext()).apply { setContent { SharedViewerChromePreferences.Content(menu, true) {} } })
                menu.navigationButton("Bottom bar") { BottomBarOrganizationSheet().show(parentFragmentManager, "bottom-bar-organization") }
                menu.navigationButton("Backup & restore") { startActivity(Intent(requireContext(), BackupRestoreActivity::class.java)) }
                menu.navigationButton("Clear thumbnail cache") { clearThumbnails(menu) }
            }
        }
        // The page's root is the menu's scroll view, wrapped in a FrameLayout.
        return FrameLayout(requireContext()).apply { addView(menu.scroll) }
    }

    private fun clearThumbnails(menu: GroupedMenuUi) {
        val context = requireContext()
        // Each tap appends a new status line at the bottom of the menu column.
        val status = TextView(context).also { menu.column.addView(it) }
        status.text = "Clearing…"
        viewLifecycleOwner.lifecycleScope.launch {
            // Any exception counts as failure, and the status line then says so.
            val cleared = runCatching { GalleryCache.clearThumbnails(context) }.isSuccess
            status.text = if (cleared) "Thumbnail cache cleared" else "Couldn't clear the thumbnail cache"
        }
    }

}
