/*
 * A bottom sheet for one gallery profile's lock settings: turning Android authentication on or
 * off, setting, changing or removing a numeric profile code, and locking the profile at once. The
 * companion's open first passes ProfileAuthentication.require, then shows a single sheet under
 * TAG. Both render and codeForm build a new GroupedMenuUi and swap it into the shared root, so the
 * sheet moves between the menu and the code form inside one fragment. Storage writes run on the IO
 * dispatcher, and a ProfileSecurity.StorageFailure is reported to the user rather than rethrown.
 */
package app.iso.gk.ui.offcanvas

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import app.iso.gk.ui.AppUnlockActivity
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileCodeHash
import app.iso.gk.utils.ProfileSecurity

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProfileSecuritySheet : BottomSheetDialogFragment() {

    /**
     * Read from the arguments on every access; requireArguments and the !! throw if the bundle or
     * key is absent.
     */
    private val profileId get() = requireArguments().getString(ARG_PROFILE)!!
    /**
     * Assigned in onCreateView; render and codeForm replace its single child.
     */
    private lateinit var root: FrameLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = FrameLayout(requireContext()).also { root = it }.also { render() }

    /**
     * Rebuilds the whole menu from stored ProfileSecurity state, so calling it after each change
     * keeps the labels and visible rows current.
     */
    fun render() {
        val context = requireContext()
        val id = profileId
        val ui = GroupedMenuUi(context)
        ui.header("Profile security") { dismiss() }
        ui.column.addView(TextView(context).apply {
            text = GalleryProfiles.list(context).firstOrNull { it.id == id }?.name.orEmpty()
            textSize = 22f
            setPadding(0, ui.dp(8), 0, ui.dp(16))
        })
        ui.row(
            "Android authentication",
            if (ProfileSecurity.device(context, id)) "On · fingerprint, face, or device PIN/password" else "Off",
        ) {
            // Switching off is a plain write, but switching on goes through
            // ProfileAuthentication.require. Its callback re-renders only while isAdded, because
            // requireContext would throw once the sheet is gone.
            if (ProfileSecurity.device(context, id)) {
                saveSecurity { ProfileSecurity.setDevice(context, id, false) }
            } else {
                ProfileAuthentication.require(requireActivity(), id, true, true) {
                    if (isAdded) render()
                }
            }
        }
        ui.row(
            if (ProfileSecurity.hasCode(context, id)) "Change profile code" else "Set profile code",
            "Choose a separate 6–12 digit code for this profile",
        ) { codeForm() }
        // The remove row appears only when a code is stored.
        if (ProfileSecurity.hasCode(context, id)) {
            ui.row("Remove profile code", destructive = true) {
                saveSecurity { ProfileSecurity.removeCode(context, id) }
            }
        }
        if (ProfileSecurity.enabled(context, id)) {
            ui.row("Lock now", showChevron = false) {
                ProfileSecurity.lock(context, id)
                dismiss()
                // The unlock screen opens only when the locked profile is the active one; locking
                // another profile just dismisses the sheet.
                if (GalleryProfiles.active(context).id == id) {
                    startActivity(
                        Intent(context, AppUnlockActivity::class.java)
                            .putExtra("profile", id)
                            .putExtra("profileGuard", true),
                    )
                }
            }
        }
        ui.column.addView(TextView(context).apply {
            text = "If both are enabled, either method can unlock this profile. Authentication " +
                "is required again after obvoTo goes into the background.\n\n" +
                "This locks entry to the profile, not its media files. All media, other " +
                "profiles, and other apps may still show the same files. Profile codes and lock " +
                "settings are device-local and are not included in backup."
            textSize = 13f
            setPadding(0, ui.dp(16), 0, ui.dp(8))
        })
        // Clearing first makes repeated render calls replace the content instead of stacking it.
        root.removeAllViews()
        root.addView(ui.scroll)
    }

    /**
     * The action runs on IO, and render follows on the main thread of lifecycleScope. The
     * coroutine belongs to the view lifecycle, so it is cancelled when the view is destroyed. Only
     * StorageFailure is caught; other exceptions propagate.
     */
    private fun saveSecurity(action: () -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { action() }
                render()
            } catch (_: ProfileSecurity.StorageFailure) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(app.iso.gk.R.string.security_save_failed)
                    .setMessage(app.iso.gk.R.string.security_save_failed_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        }
    }

    private fun codeForm() {
        val context = requireContext()
        val id = profileId
        val ui = GroupedMenuUi(context)
        // The back action in the header returns to the menu within the same root.
        ui.header("Set profile code") { render() }
        val first = codeInput(context, "New profile code").also { ui.column.addView(it) }
        val second = codeInput(context, "Confirm profile code").also { ui.column.addView(it) }
        ui.column.addView(TextView(context).apply {
            text = "Use 6–12 digits (0–9). This code is separate from your Android device " +
                "password. If it is your only unlock method, keep it somewhere safe."
            textSize = 13f
        })
        val save = MaterialButton(context).apply {
            setText(app.iso.gk.R.string.security_save_code)
            isAllCaps = false
        }
        save.setOnClickListener {
            // Codes are copied into char arrays, never Strings, so they can be wiped after use.
            val firstCode = CharArray(first.text.length) { first.text[it] }
            val secondCode = CharArray(second.text.length) { second.text[it] }
            // Both fields are emptied before validation, so any failed attempt means entering both
            // codes again.
            first.text.clear()
            second.text.clear()
            // For example, 123456 and 123457 do not match, so both copies are zeroed and the error
            // is shown on the confirm field.
            if (!ProfileCodeHash.valid(firstCode) || !firstCode.contentEquals(secondCode)) {
                firstCode.fill('\u0000')
                secondCode.fill('\u0000')
                second.error = "Enter matching codes with 6–12 digits"
                return@setOnClickListener
            }
            // Only the first copy is needed for hashing, so the second is wiped now; the first is
            // wiped in finally.
            secondCode.fill('\u0000')
            // Disabling the button stops a second submission while hashing runs.
            save.isEnabled = false
            save.text = "Saving…"
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    // Hashing is CPU work, so it runs on Default rather than on the main thread.
                    val verifier = withContext(Dispatchers.Default) { ProfileCodeHash.create(firstCode) }
                    // If the sheet was dismissed or stopped during hashing, nothing is stored;
                    // finally still wipes the code.
                    if (!isAdded || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        return@launch
                    }
                    withContext(Dispatchers.IO) { ProfileSecurity.setCodeVerifier(
                        context, id, verifier, false) }
                    // The verifier is already written, but the profile is granted access and the
                    // menu redrawn only while the sheet is still started.
                    if (isAdded && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        ProfileSecurity.grant(context, id)
                        render()
                    }
                } catch (_: ProfileSecurity.StorageFailure) {
                    // A storage failure re-enables the button so the user can retry.
                    second.error = getString(app.iso.gk.R.string.security_code_retry_error)
                    save.isEnabled = true
                    save.setText(app.iso.gk.R.string.security_save_code)
                } finally {
                    // Runs on success, early return, failure and cancellation, so the plaintext
                    // copy is always zeroed.
                    firstCode.fill('\u0000')
                }
            }
        }
        ui.column.addView(save)
        root.removeAllViews()
        root.addView(ui.scroll)
        // FLAG_SECURE is added once the form is shown, and render does not clear it.
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * A numeric password field capped at 12 characters. It is excluded from autofill, and with
     * saving disabled, typed digits are not restored after recreation.
     */
    private fun codeInput(context: Context, hint: String): EditText = EditText(context).apply {
        this.hint = hint
        contentDescription = hint
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        isSaveEnabled = false
        filters = arrayOf(InputFilter.LengthFilter(12))
        setSingleLine()
        transformationMethod = PasswordTransformationMethod.getInstance()
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    }

    override fun onStop() {
        // Backgrounding closes the sheet, except during a configuration change. State may already
        // be saved at this point, hence the state-loss variant.
        if (activity?.isChangingConfigurations != true) dismissAllowingStateLoss()
        super.onStop()
    }

    companion object {
        const val TAG = "profile-security"
        private const val ARG_PROFILE = "profile"

        /**
         * Shows the sheet only after authentication succeeds, and only when the fragment manager's
         * state is not saved and no sheet with TAG exists. This avoids duplicates and avoids
         * showing after state is saved.
         */
        fun open(host: FragmentActivity, id: String) {
            ProfileAuthentication.require(host, id) {
                if (!host.supportFragmentManager.isStateSaved &&
                    host.supportFragmentManager.findFragmentByTag(TAG) == null
                ) {
                    ProfileSecuritySheet().apply {
                        arguments = Bundle().apply { putString(ARG_PROFILE, id) }
                    }.show(host.supportFragmentManager, TAG)
                }
            }
        }
    }
}
