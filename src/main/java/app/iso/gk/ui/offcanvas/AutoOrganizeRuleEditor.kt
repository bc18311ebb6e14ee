/*
 * Edits one auto-organize rule in a full-screen dialog, either a new one or the stored rule whose
 * id arrives in the arguments. The draft lives in plain fields. The Compose editor reads the
 * revision counter, and every edit bumps it so the editor redraws with the new values. Folder
 * choices go out through one activity launcher. The pickingDestination and pickingExclusion flags,
 * set before each launch, decide which field the returned path fills. Saving validates the draft,
 * builds or copies the rule, may ask for file access, writes it to AutoOrganizeStore and then
 * posts RESULT_KEY to the parent fragment manager.
 */
package app.iso.gk.ui.offcanvas

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import app.iso.gk.R
import app.iso.gk.billing.ProSheet
import app.iso.gk.ui.SourceFolderPickerActivity
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.FileAccessPrompt
import app.obvoto.shared.screens.OrganizerEditorContent
import app.obvoto.shared.screens.OrganizerEditorState
import app.obvoto.shared.screens.OrganizerExcludedFolder
import com.google.android.material.color.MaterialColors
import com.google.android.material.materialswitch.MaterialSwitch
import java.util.UUID

/**
 * Draft values are rebuilt in onCreate, first from saved state and then from the stored rule, and
 * they are written back in onSaveInstanceState.
 */
class AutoOrganizeRuleEditor : DialogFragment() {

    /**
     * These are not Compose state, so changing one redraws nothing until refreshPaths or
     * refreshExclusions bumps the revision counter.
     */
    private var source = ""
    private var destination = ""
    private var draftKeyword = ""
    private var draftRecursive = true
    private var draftAllFiles = false
    private val excludedFolders = mutableListOf<String>()
    /**
     * This is the only observable Compose value here; EditorContent reads it so each increment
     * recomposes the editor with the current fields.
     */
    private val revision = mutableIntStateOf(0)
    /**
     * These are set just before a picker launch and saved across recreation, so a result that
     * arrives after the fragment is rebuilt still reaches the right field.
     */
    private var pickingDestination = false
    private var pickingExclusion = false

    private val picker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) {
            return@registerForActivityResult
        }
        val dir = result.data?.getStringExtra("app.iso.gk.SOURCE_PATH")
            ?: return@registerForActivityResult
        // Exclusion picks never touch source or destination.
        if (pickingExclusion) {
            val value = dir.trimEnd()
            // The pick is accepted only when a source exists, the path differs from it after
            // trailing whitespace is trimmed, and AutoOrganizeRule.within reports it inside the
            // source; picking the source itself therefore shows the toast.
            if (source.isNotBlank() && value != source.trimEnd() &&
                AutoOrganizeRule.within(value, source)
            ) {
                // A repeated pick is ignored, so each path appears in the list at most once.
                if (value !in excludedFolders) excludedFolders += value
            } else {
                Toast.makeText(
                    requireContext(),
                    "Choose a folder inside the source folder",
                    Toast.LENGTH_LONG
                ).show()
            }
            // The editor redraws even when the pick is rejected.
            refreshExclusions()
            refreshPaths()
            return@registerForActivityResult
        }
        // A destination pick replaces the destination and leaves the exclusions alone.
        if (pickingDestination) destination = dir
        else {
            source = dir
            // A new source prunes stale exclusions. For example, with exclusions /a/b and /c/d and
            // a new source /a, /c/d is dropped because it is outside /a. A new source of /a/b
            // drops /a/b because it equals the source.
            excludedFolders.removeAll { value ->
                value == source.trimEnd() || !AutoOrganizeRule.within(value, source)
            }
            refreshExclusions()
        }
        refreshPaths()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This uses the app theme in place of the dialog theme, which goes with the full-screen
        // layout set in onStart.
        setStyle(STYLE_NORMAL, R.style.AppTheme)
        // This is the stored rule matching the id argument; it supplies only the values the saved
        // bundle lacks.
        val existing = AutoOrganizeStore.rules(requireContext())
            .firstOrNull { it.id == arguments?.getString(ARG_ID) }
        source = savedInstanceState?.getString(STATE_SOURCE)
            ?: existing?.source.orEmpty()
        destination = savedInstanceState?.getString(STATE_DESTINATION)
            ?: existing?.destination.orEmpty()
        draftKeyword = savedInstanceState?.getString(STATE_KEYWORD)
            ?: existing?.keyword.orEmpty()
        // Bundle.getBoolean returns false for a missing key, so when a saved bundle exists the
        // stored rule is never consulted for this flag or the next one.
        draftAllFiles = savedInstanceState?.getBoolean(STATE_ALL_FILES)
            ?: existing?.allFiles
            ?: false
        draftRecursive = savedInstanceState?.getBoolean(STATE_RECURSIVE)
            ?: existing?.includeSubfolders
            ?: true
        // addAll returns a Boolean, so the stored list is used only when no saved list exists;
        // otherwise the saved list alone fills the exclusions.
        savedInstanceState?.getStringArrayList(STATE_EXCLUDED_FOLDERS)
            ?.let(excludedFolders::addAll)
            ?: excludedFolders.addAll(existing?.excludedFolders.orEmpty())
        pickingExclusion = savedInstanceState?.getBoolean(STATE_PICKING_EXCLUSION)
            ?: false
        pickingDestination = savedInstanceState?.getBoolean(STATE_PICKING_DESTINATION)
            ?: false
    }

    /**
     * Every draft field and both picking flags are saved so a pending picker result can be routed
     * after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_SOURCE, source)
        outState.putString(STATE_DESTINATION, destination)
        outState.putString(STATE_KEYWORD, draftKeyword)
        outState.putBoolean(STATE_RECURSIVE, draftRecursive)
        outState.putBoolean(STATE_ALL_FILES, draftAllFiles)
        outState.putBoolean(STATE_PICKING_DESTINATION, pickingDestination)
        outState.putBoolean(STATE_PICKING_EXCLUSION, pickingExclusion)
        // This copies into an ArrayList because that is the type putStringArrayList takes.
        outState.putStringArrayList(STATE_EXCLUDED_FOLDERS, ArrayList(excludedFolders))
    }

    private fun column() = LinearLayout(requireContext()).apply {
        orientation = LinearLayout.VERTICAL
    }

    /**
     * Both helpers bump the same counter, so either one redraws the whole editor.
     */
    private fun refreshPaths() { revision.intValue = revision.intValue + 1 }
    private fun refreshExclusions() { revision.intValue = revision.intValue + 1 }

    /**
     * The flags must be set before launch because the result callback reads them to pick the
     * target field; destinationPicker is also passed to the picker activity.
     */
    private fun choose(destinationPicker: Boolean, excluding: Boolean = false) {
        pickingExclusion = excluding
        pickingDestination = destinationPicker
        picker.launch(
            Intent(requireContext(), SourceFolderPickerActivity::class.java)
                .putExtra("app.iso.gk.SOURCE_PICKER", true)
                .putExtra("app.iso.gk.DESTINATION_PICKER", destinationPicker)
                .putExtra("app.iso.gk.START_ALBUMS_TAB", true)
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val content = column()
        ExpandedHeaderActions.applyPageBackground(content)
        // The title depends only on whether an id argument exists. Dismiss drops the draft, and
        // save may keep the dialog open.
        SharedSheetHeader.form(
            content,
            if (arguments?.getString(ARG_ID) == null) "Add rule" else "Edit rule",
            ::dismiss,
            ::save
        )
        // These views are never added to the layout; their themed text color, size and typeface
        // are read to style the Compose text.
        val textProbe = TextView(requireContext())
        val toggleProbe = MaterialSwitch(requireContext())
        content.addView(
            ComposeView(requireContext()).also { compose ->
                compose.tag = EDITOR_COMPOSE_TAG
                // Composition is disposed when the view tree's lifecycle is destroyed, not when
                // the view detaches.
                compose.setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                )
                // Theme attributes are resolved against the ComposeView's context, so the Compose
                // colors follow the fragment's theme.
                fun tokenColor(attr: Int): Color =
                    Color(MaterialColors.getColor(compose, attr))
                val colors = lightColorScheme(
                    primary = tokenColor(R.attr.colorPrimary),
                    onPrimary = tokenColor(R.attr.colorOnPrimary),
                    onSurface = tokenColor(R.attr.colorOnSurface),
                    surfaceVariant = tokenColor(R.attr.colorSurfaceVariant),
                    onSurfaceVariant = tokenColor(R.attr.colorOnSurfaceVariant),
                    outline = tokenColor(R.attr.colorOutline),
                    surfaceContainer = tokenColor(R.attr.colorSurfaceContainer),
                )
                compose.setContent {
                    val density = LocalDensity.current
                    MaterialTheme(colorScheme = colors) {
                        EditorContent(textProbe, toggleProbe, density)
                    }
                }
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f,
            )
        )
        // Padding by system bars plus the IME keeps the header and editor clear of the bars and
        // the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        return content
    }

    @Composable
    private fun EditorContent(
        textProbe: TextView,
        toggleProbe: MaterialSwitch,
        density: Density,
    ) {
        // Reading the counter makes this content recompose when the draft changes.
        revision.intValue
        // The callbacks are positional: pick source, pick destination, add exclusion, remove
        // exclusion, then the keyword, all-files and recursive changes.
        OrganizerEditorContent(
            OrganizerEditorState(
                source,
                destination,
                draftKeyword,
                draftAllFiles,
                draftRecursive,
                excludedFolders.map { path ->
                    OrganizerExcludedFolder(path, path)
                },
            ),
            { choose(false) },
            { choose(true) },
            {
                // An exclusion needs a source, because the result callback only accepts paths
                // inside it.
                if (source.isBlank()) {
                    Toast.makeText(
                        requireContext(),
                        "Choose the source folder first",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    choose(destinationPicker = false, excluding = true)
                }
            },
            { path ->
                excludedFolders.remove(path)
                // Removal is by path string; the editor redraws whether or not a path was removed.
                refreshExclusions()
            },
            { value ->
                draftKeyword = value
                refreshPaths()
            },
            { value ->
                draftAllFiles = value
                refreshPaths()
            },
            { value ->
                draftRecursive = value
                refreshPaths()
            },
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp, 12.dp, 16.dp, 24.dp),
            textStyle(density, textProbe),
            textStyle(density, toggleProbe),
        )
    }

    /**
     * textSize is in pixels, so it is converted to sp with the composition's density.
     */
    private fun textStyle(density: Density, view: TextView): TextStyle =
        with(density) {
            TextStyle(
                color = Color(view.currentTextColor),
                fontSize = view.textSize.toSp(),
                fontFamily = FontFamily(view.typeface),
            )
        }

    override fun onStart() {
        super.onStart()
        // The window size is set here, after the dialog window exists, so the dialog fills the
        // screen.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
    }

    private fun save() {
        // Only the trimmed keyword is validated and saved. With All files on, a blank keyword
        // passes.
        val keyword = draftKeyword.trim()
        if (source.isBlank() || destination.isBlank() ||
            (!draftAllFiles && keyword.isBlank())
        ) {
            Toast.makeText(
                requireContext(),
                "Choose both folders and enter a keyword or enable All files",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Paths are compared after trimming trailing whitespace, so "/a " and "/a" count as the
        // same folder.
        if (source.trimEnd() == destination.trimEnd()) {
            Toast.makeText(
                requireContext(),
                "Choose a different destination",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        val id = arguments?.getString(ARG_ID)
        val current = AutoOrganizeStore.rules(requireContext()).firstOrNull { it.id == id }
        // This is an edit whose rule was deleted meanwhile; saving stops here so it is not turned
        // into a new rule.
        if (id != null && current == null) {
            Toast.makeText(
                requireContext(),
                "This rule was removed. Close and add a new rule.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // A new rule gets a random UUID; an edit copies the stored rule, so fields the editor does
        // not show, such as enabled and id, are kept.
        val updated = if (current == null) {
            AutoOrganizeRule(
                id = UUID.randomUUID().toString(),
                source = source,
                keyword = keyword,
                destination = destination,
                includeSubfolders = draftRecursive,
                allFiles = draftAllFiles,
                excludedFolders = excludedFolders.toList(),
            )
        } else {
            current.copy(
                source = source,
                keyword = keyword,
                destination = destination,
                includeSubfolders = draftRecursive,
                allFiles = draftAllFiles,
                excludedFolders = excludedFolders.toList(),
            )
        }
        // Access is requested only for enabled rules; if requireAccess returns false, nothing is
        // saved and the dialog stays open with its draft.
        if (
            updated.enabled &&
            !FileAccessPrompt.requireAccess(requireContext(), "saving an active organizer rule")
        ) return
        // A false result is treated as the free-tier pairing limit.
        val saved = AutoOrganizeStore.save(requireContext(), updated)
        if (!saved) {
            Toast.makeText(
                requireContext(),
                "Free allows one folder pairing. Use Pro for unlimited pairings.",
                Toast.LENGTH_LONG
            ).show()
            val tag = "obvoto-pro"
            // The tag lookup stops repeated taps from stacking several Pro sheets.
            if (parentFragmentManager.findFragmentByTag(tag) == null) {
                ProSheet().show(parentFragmentManager, tag)
            }
            return
        }
        // The empty bundle only signals that a rule changed; listeners must reload the rules from
        // the store.
        parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle())
        dismiss()
    }

    companion object {
        /**
         * This holds the id of the rule to edit; without it the dialog creates a rule.
         */
        private const val ARG_ID = "ruleId"
        private const val STATE_SOURCE = "source"
        private const val STATE_DESTINATION = "destination"
        private const val STATE_KEYWORD = "keyword"
        private const val STATE_RECURSIVE = "recursive"
        private const val STATE_ALL_FILES = "allFiles"
        private const val STATE_PICKING_DESTINATION = "pickingDestination"
        private const val STATE_PICKING_EXCLUSION = "pickingExclusion"
        private const val STATE_EXCLUDED_FOLDERS = "excludedFolders"
        private const val EDITOR_COMPOSE_TAG = "shared.organizer.editor"
        const val RESULT_KEY = "rule-saved"
    }
}
