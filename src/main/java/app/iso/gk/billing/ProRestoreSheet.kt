/*
 * Builds a full-height bottom sheet whose buttons run account, purchase and code actions through
 * one guarded coroutine runner, which writes each result or error message into a single status
 * line. The busy flag allows one action at a time. The status line starts from the linked-account
 * state and is replaced after each action. The code field holds either a code typed for redemption
 * or one filled in by code creation, and it can be copied to the clipboard marked as sensitive.
 */
package app.iso.gk.billing

import android.os.Build
import android.os.PersistableBundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.ui.offcanvas.GroupedMenuUi
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Restores Pro through Google sign-in, a Google Play purchase, or a
 * short-lived code created on a paid device.
 */
class ProRestoreSheet : BottomSheetDialogFragment() {
    /**
     * Set by work before launching and cleared in its finally block, so taps during a running
     * action are ignored.
     */
    private var busy = false
    private var status: TextView? = null

    /**
     * Checks run in order: a blank email means not signed in. Otherwise linkedActive picks the
     * active-seat message, with device capacity, or the no-seat message.
     */
    private fun linkedStatus(): String = when {
        ProAccounts.email.isBlank() ->
            "Sign in with the Google account linked to your Pro subscription."
        ProAccess.linkedActive ->
            "Pro is active for ${ProAccounts.email}. ${ProAccess.deviceCapacityMessage()}."
        else ->
            "Signed in as ${ProAccounts.email}. No active Pro seat is linked to this account."
    }

    /**
     * Each action returns the message to show. The coroutine is bound to the view lifecycle, and
     * status is nullable, so writes after onDestroyView do nothing.
     */
    private fun work(action: suspend () -> String) {
        // A second tap while busy is dropped, not queued.
        if (busy) return
        busy = true
        status?.text = "Verifying…"
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                status?.text = action()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it never appears as an error message. The finally
                // block still clears busy.
                throw cancelled
            } catch (e: Exception) {
                // A thrown exception's message becomes the status, with a generic fallback when it
                // has none.
                status?.text = e.message ?: "Could not finish. Please try again."
            } finally {
                busy = false
            }
        }
    }

    /**
     * Restores the Google Play purchase. The store's message is shown unless a
     * linked seat is already active; otherwise the linked account status is shown.
     */
    private suspend fun restoreSignedInPurchaseStatus(): String {
        val purchaseStatus = restoreSignedInPurchaseMessage()
        // Example: if the store returns null, or a linked seat is already active, the linked
        // status is shown. Only an inactive seat with a store message shows that message.
        return if (ProAccess.linkedActive || purchaseStatus == null) linkedStatus() else purchaseStatus
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        val menu = GroupedMenuUi(requireContext())
        menu.header("Restore Pro") { dismiss() }

        status = TextView(requireContext()).apply {
            text = linkedStatus()
            textSize = 14f
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setPadding(0, menu.dp(12), 0, menu.dp(12))
            menu.column.addView(this)
        }
        menu.navigationButton("Sign in with Google") {
            // Sign-in finishes before the restore, so the restore runs for the signed-in account.
            // If sign-in throws, the restore is skipped and the error is shown.
            work { ProAccounts.signIn(requireActivity()); restoreSignedInPurchaseStatus() }
        }
        // This button is added only when billing is available.
        if (ProBilling.available) menu.navigationButton("Restore Google Play purchase") {
            work { restoreSignedInPurchaseStatus() }
        }

        menu.section("Enter your code")
        menu.column.addView(TextView(requireContext()).apply {
            text = "Use the code from your paid device. One seat links one Apple account and one Google account. Additional accounts need additional seats."
            textSize = 14f
            setPadding(0, 0, 0, menu.dp(12))
        })
        val codeField = TextInputLayout(requireContext()).apply {
            hint = "Pro code"
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
        }
        val codeText = TextInputEditText(codeField.context).apply {
            // Upper-case code without suggestions, kept out of AutoFill and saved state.
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            maxLines = 3
            minLines = 2
            isSaveEnabled = false
            // Caps the typed or pasted code at 100 characters.
            filters = arrayOf(InputFilter.LengthFilter(100))
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        codeField.addView(
            codeText,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        menu.column.addView(codeField)
        menu.navigationButton("Activate Pro") {
            work {
                // An empty field is passed as an empty string. The field is cleared only after
                // redeem returns without throwing, so a rejected code stays for correction.
                ProAccounts.redeem(codeText.text?.toString().orEmpty())
                codeText.text?.clear()
                "Pro is active for ${ProAccounts.email}."
            }
        }
        menu.navigationButton("Create code") {
            work {
                val code = ProAccounts.createCode()
                codeText.setText(code)
                // Moves the cursor to the end of the generated code.
                codeText.setSelection(code.length)
                "Code created. Valid for 10 minutes. Copy it to your other device."
            }
        }
        menu.navigationButton("Copy code") {
            // Copy runs outside work, so it checks busy itself and skips an empty or blank field.
            if (busy || codeText.text.isNullOrBlank()) return@navigationButton
            val clip = ClipData.newPlainText("obvoTo Pro code", codeText.text.toString())
            // The sensitive-content flag exists only from API 33 on. Older versions copy without
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                clip.description.extras = PersistableBundle().apply {
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
            }
            (requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
            status?.text = "Code copied."
        }
        menu.navigationButton("Sign out") {
            work {
                ProAccounts.signOut()
                "Signed out. Your seat stays linked to its account."
            }
        }

        return menu.scroll
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.let { sheet ->
            sheet.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                ?.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
            // The sheet opens fully expanded, and skipCollapsed means dragging it down hides it
            // instead of stopping at a collapsed height.
            sheet.behavior.state = BottomSheetBehavior.STATE_EXPANDED
            sheet.behavior.skipCollapsed = true
        }
        // Asks for the window insets to be dispatched again after the sheet is resized.
        view?.let(ViewCompat::requestApplyInsets)
    }

    override fun onDestroyView() {
        // Dropped before the superclass call so late coroutine writes cannot reach a destroyed
        // view.
        status = null
        super.onDestroyView()
    }
}
