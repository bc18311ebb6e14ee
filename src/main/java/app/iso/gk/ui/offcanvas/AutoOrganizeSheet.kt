/*
 * Shows the auto-organize screen: a Compose page with a header and one card per move rule, with
 * rules read from and written to AutoOrganizeStore and live counts taken from
 * AutoOrganizeActivity. onCreateView builds the layout and connects the card callbacks to
 * toggling, editing, removing and running rules. render reads the stored rules, caches them and
 * turns them into card states through updateBody. Progress changes seen in onViewCreated rebuild
 * the cards from that cache without rereading the store. The rule editor reports saves through the
 * "rule-saved" fragment result, which re-renders the page and asks for notification permission.
 */
package app.iso.gk.ui.offcanvas

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.size
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import app.iso.gk.R
import app.iso.gk.billing.ProAccess
import app.iso.gk.billing.ProSheet
import app.iso.gk.release.ReleaseCapabilities
import app.iso.gk.ui.MainActivity
import app.iso.gk.utils.AutoOrganizeActivity
import app.iso.gk.utils.AutoOrganizeRule
import app.iso.gk.utils.AutoOrganizeRunner
import app.iso.gk.utils.AutoOrganizeStore
import app.iso.gk.utils.ExpandedHeaderActions
import app.iso.gk.utils.FileAccessPrompt
import app.iso.gk.utils.MoveNotificationHelper
import app.iso.gk.utils.openAllFilesAccessSettings
import app.iso.gk.viewmodel.MoveMediaViewModel
import app.obvoto.shared.screens.OrganizerHeader
import app.obvoto.shared.screens.OrganizerRuleCardState
import app.obvoto.shared.screens.ToolPageLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AutoOrganizeSheet : DialogFragment() {
    private lateinit var body: SharedOrganizerBody
    /**
     * Counter read inside the header composition, so incrementing it forces the header to
     * recompose and reread AutoOrganizeStore.enabled.
     */
    private val headerVersion = mutableIntStateOf(0)
    private val mover: MoveMediaViewModel by activityViewModels()
    /**
     * Pending callback for folderPicker; it runs only on RESULT_OK with a source path extra, and
     * it is cleared after every result.
     */
    private var folderSelection: ((String) -> Unit)? = null
    /**
     * Rules from the last render; refreshProgress reuses them so progress ticks only rebuild cards
     * and do not reread the store.
     */
    private var displayedRules: List<AutoOrganizeRule> = emptyList()

    /**
     * The tag lookup keeps repeated taps from stacking several ProSheets.
     */
    private fun showPro() { if (parentFragmentManager.findFragmentByTag("obvoto-pro")==null) ProSheet().show(parentFragmentManager,"obvoto-pro") }

    /**
     * Receipts are flushed whether or not permission was granted; the toast appears only on
     * denial.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        MoveNotificationHelper.flushReceipts(requireContext())
        if (!granted) toast("Move receipts are saved. Enable notifications to show them in the notification panel.")
    }
    private val folderPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode==Activity.RESULT_OK) result.data?.getStringExtra("app.iso.gk.SOURCE_PATH")?.let { folderSelection?.invoke(it) }
        folderSelection = null
    }
    /**
     * A cancelled picker returns null and shows nothing. A grant that cannot be persisted throws,
     * and runCatching turns that into the failure toast.
     */
    private val grant = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? -> if (uri!=null) runCatching { requireContext().contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }.onSuccess { toast("Folder access saved") }.onFailure { toast("Folder access was not granted") } }

    /**
     * Normal style with the app theme, so the dialog window is sized by onStart rather than by a
     * dialog frame.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setStyle(STYLE_NORMAL,R.style.AppTheme) }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) { super.onViewCreated(view, savedInstanceState); AutoOrganizeActivity.changes.observe(viewLifecycleOwner){ refreshProgress() } }
    private fun refreshProgress() { headerVersion.intValue++; if (::body.isInitialized) updateBody(displayedRules) }
    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions and
     * already granted devices skip the request.
     */
    private fun requestMoveReceipts() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val c = requireContext()
        val root = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; ExpandedHeaderActions.applyPageBackground(this) }
        val toolbar = MaterialToolbar(requireContext()).apply { title = "Auto-organize" }
        // The toolbar is never added to the layout. It only supplies the platform title TextView,
        // whose colour, size and typeface style the Compose header.
        val header = (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<TextView>().first { it.text == "Auto-organize" }
        fun color(attr: Int) = Color(MaterialColors.getColor(root, attr))
        // Builds a Compose colour scheme from the view theme attributes so the header matches the
        // surrounding View styling.
        val scheme = lightColorScheme(primary = color(R.attr.colorPrimary), onPrimary = color(R.attr.colorOnPrimary), surfaceVariant = color(R.attr.colorSurfaceVariant), onSurfaceVariant = color(R.attr.colorOnSurfaceVariant), outline = color(R.attr.colorOutline))
        val tint = Color(header.currentTextColor)
        // The callbacks handle, in order: add, Pro, toggle, edit, remove, run, notification
        // settings, all-files settings and folder grant. Turning a rule off skips the access
        // prompt. Receipts are requested only when an enable is saved. render always runs, so a
        // refused access or failed save shows the stored state again.
        body = SharedOrganizerBody(c, { edit(null) }, { showPro() }, { id, on -> if (!on || FileAccessPrompt.requireAccess(requireContext(), "enabling this rule")) AutoOrganizeStore.rules(requireContext()).firstOrNull{it.id==id}?.let{ rule -> if (AutoOrganizeStore.save(requireContext(), rule.copy(enabled=on)) && on) requestMoveReceipts() }; render() }, { id -> AutoOrganizeStore.rules(requireContext()).firstOrNull{it.id==id}?.let(::edit) }, { id -> MaterialAlertDialogBuilder(requireContext()).setTitle("Remove rule?").setMessage("This removes the rule. Your files stay where they are.").setNegativeButton("Cancel",null).setPositiveButton("Remove"){_,_->AutoOrganizeStore.remove(requireContext(),id);render()}.show() }, { id -> AutoOrganizeStore.rules(requireContext()).firstOrNull{it.id==id}?.let(::runRule) }, { NotificationSettingsSheet.open(childFragmentManager) }, { openAllFilesAccessSettings(requireContext()) }, { grant.launch(null) })
        // A zero height with weight 1 fills the space left in the column. The master switch writes
        // to the store and then bumps headerVersion, because the store value is not observable by
        // Compose.
        root.addView(ComposeView(c).apply { tag="shared.organizer.page"; setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed); setContent { ToolPageLayout({ headerVersion.intValue /* read so the header recomposes on changes */; androidx.compose.material3.MaterialTheme(colorScheme=scheme){ OrganizerHeader(AutoOrganizeStore.enabled(root.context), { on -> AutoOrganizeStore.setEnabled(root.context, on); headerVersion.intValue++ }, { if (showsDialog) dismiss() else findNavController().popBackStack() }, { edit(null) }, { androidx.compose.material3.Icon(painterResource(R.drawable.ic_go_back), null, Modifier.size(24.dp), tint = tint) }, { androidx.compose.material3.Icon(painterResource(R.drawable.ic_plus), null, Modifier.size(24.dp), tint = tint) }, androidx.compose.ui.text.TextStyle(color=tint, fontSize = with(androidx.compose.ui.platform.LocalDensity.current){ header.textSize.toSp() }, fontFamily = androidx.compose.ui.text.font.FontFamily(header.typeface)), arguments?.getBoolean("automationEmbedded") != true) } }, { modifier -> body.RenderContent(modifier) }) } }, LinearLayout.LayoutParams(-1,0,1f))
        // Only the standalone page pads itself by the system bar insets; the embedded page leaves
        // insets to its host.
        if (arguments?.getBoolean("automationEmbedded") != true) ViewCompat.setOnApplyWindowInsetsListener(root){ v, insets -> val b=insets.getInsets(WindowInsetsCompat.Type.systemBars()); v.setPadding(b.left,b.top,b.right,b.bottom); insets }
        // The editor lives in childFragmentManager and posts "rule-saved" there after a save.
        childFragmentManager.setFragmentResultListener("rule-saved", this) { _, _ -> render(); requestMoveReceipts() }
        render()
        return root
    }
    /**
     * Marks activity as read and shows the shortcut only in navigation mode. It asks for receipts
     * if any rule is enabled, then stretches the dialog window to match its parent; dialog is null
     * when the sheet is not shown as a dialog.
     */
    override fun onStart() { super.onStart(); AutoOrganizeActivity.unread(requireContext(), false); if (!showsDialog) (activity as? MainActivity)?.showOrganizerShortcut(true); if (AutoOrganizeStore.rules(requireContext()).any { it.enabled }) requestMoveReceipts(); dialog?.window?.setLayout(-1,-1) }

    private fun render() {
        val rules = AutoOrganizeStore.rules(requireContext()); displayedRules = rules; updateBody(rules)
    }

    private fun updateBody(rules: List<AutoOrganizeRule>) {
        // Trailing slashes are trimmed before deduplication, so "/DCIM/" to "/Pics" and "/DCIM" to
        // "/Pics/" count as one pairing, as do two keywords over the same folders.
        val pairings = rules.map { it.source.trimEnd('/') to it.destination.trimEnd('/') }.distinct().size
        // Without Pro, two pairings give "2 / 1 free pairing · Over free allowance". The preview
        // suffix is added only in that non-Pro branch.
        val allowance = if (ProAccess.active) "$pairings pairings · Pro unlimited" else "$pairings / 1 free pairing · " + (if (pairings<=1) "Within free allowance" else "Over free allowance") + if (ReleaseCapabilities.LIMITS_PREVIEW_ONLY) " · Preview only" else ""
        val cards = rules.map { rule ->
            val processed = AutoOrganizeActivity.progress(rule.id)
            // Progress is moved divided by found, with found floored at 1, so 3 of 12 gives 0.25
            // and 0 found gives 0. The bar is indeterminate while a run is active with nothing
            // found yet. The live phase wins over the stored status, and the preview path shows
            // only during an active run with a non-blank file.
            OrganizerRuleCardState(
                id = rule.id,
                title = if (rule.allFiles) "All files" else rule.keyword,
                description = if (rule.allFiles) "Move all files · All file types" else "Move files with “${rule.keyword}” in the filename",
                source = rule.source,
                destination = rule.destination,
                enabled = rule.enabled,
                scope = (if (rule.includeSubfolders) "Includes subfolders" else "Selected folder only") + if (rule.excludedFolders.isNotEmpty()) " · ${rule.excludedFolders.size} excluded folders" else "",
                count = when { processed==null -> "Matching files: not checked yet"; else -> "${processed.found} found · ${processed.moved} moved · ${processed.waiting} waiting · ${processed.failed} failed" + if (processed.skipped>0) " · ${processed.skipped} skipped" else "" },
                status = processed?.phase ?: AutoOrganizeStore.status(requireContext(), rule.id),
                progress = (processed?.moved ?: 0).toFloat() / (processed?.found?.coerceAtLeast(1) ?: 1),
                indeterminate = processed != null && processed.active && processed.found == 0,
                previewPath = if (processed != null && processed.active) processed.currentFile?.takeIf { it.isNotBlank() } else null,
            )
        }
        body.update(cards, allowance)
    }

    private fun runRule(rule: AutoOrganizeRule) {
        // The access check happens before the confirmation dialog, so no dialog appears without
        // file access.
        if (!FileAccessPrompt.requireAccess(requireContext(), "moving matching files")) return
        val what = if (rule.allFiles) "Include all existing files" else "Include existing media whose filename contains “${rule.keyword}”"
        val folder = if (rule.includeSubfolders) " and its subfolders" else ""
        MaterialAlertDialogBuilder(requireContext()).setTitle("Move existing matches?")
            .setMessage("$what in this source folder$folder. Filename conflicts will ask you what to do.")
            .setNegativeButton("Cancel", null).setPositiveButton("Move matches") { _, _ ->
                val latestRule = AutoOrganizeStore.rules(requireContext()).firstOrNull { it.id == rule.id }
                // The rule is read again on confirmation because it may have changed while the
                // dialog was open. Enabled and runExisting are saved together, and the run starts
                // only if that save succeeds.
                if (latestRule != null && AutoOrganizeStore.save(requireContext(), latestRule.copy(enabled = true, runExisting = true))) {
                    val appContext = requireContext().applicationContext
                    // The application context and the activity scope let the run continue after
                    // this sheet is dismissed, when requireContext would no longer work.
                    requireActivity().lifecycleScope.launch {
                        val runner = AutoOrganizeRunner(appContext, mover)
                        try {
                            // Each tick is given the rule id, not the rule object, so the runner
                            // works from stored state.
                            runner.tick(latestRule.id)
                            // Run the rule a second time after a short pause.
                            delay(4_000)
                            runner.tick(latestRule.id)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // Other failures are stored as the rule status, which updateBody shows
                            // when no live phase exists.
                            AutoOrganizeStore.status(appContext, latestRule.id, "Could not finish the manual run. Check folder access and try again.")
                        }
                    }
                }
                // These steps run after confirmation even when the rule was missing or the save
                // failed; render then shows whatever the store holds.
                requestMoveReceipts()
                toast("Matching files will move while you browse. Return to albums to see updates.")
                render()
            }.show()
    }

    private fun edit(rule: AutoOrganizeRule?) {
        // The tag check keeps a second editor from opening on repeated taps.
        if (childFragmentManager.findFragmentByTag("rule-editor") != null) return
        // A null ruleId makes the editor create a new rule.
        AutoOrganizeRuleEditor().apply { arguments = Bundle().apply { putString("ruleId", rule?.id) } }.show(childFragmentManager, "rule-editor")
    }
    private fun toast(text:String) = Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()
}
