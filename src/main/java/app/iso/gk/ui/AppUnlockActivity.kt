/*
 * Puts an authentication gate in front of either the whole app or one gallery profile. Without a
 * "profile" extra it runs the system BiometricPrompt, which accepts biometrics or the device
 * credential, and records success through AppLock for the requested mode. With a profile it reads
 * from ProfileSecurity which methods are set up, then offers device authentication, a numeric
 * profile code, or a choice between them; on success it grants access and returns RESULT_OK.
 * profileMethod records the active path so that recreation and onResume can reopen what onStop
 * dismissed. Every abandoned path ends in cancel(), which chooses between finish and
 * finishAffinity.
 */
package app.iso.gk.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed

import app.iso.gk.R
import app.iso.gk.ui.offcanvas.ProfileActivation
import app.iso.gk.ui.offcanvas.ProfileAuthentication
import app.iso.gk.utils.AppLock
import app.iso.gk.utils.GalleryProfiles
import app.iso.gk.utils.ProfileSecurity
import app.obvoto.shared.screens.AppUnlockScreen

import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUnlockActivity : ThemedActivity() {
    /**
     * Built in onCreate before any authenticate() call can run; those calls are posted to the root
     * view, so they happen after this is assigned.
     */
    private lateinit var prompt: BiometricPrompt
    /**
     * Backed by Compose state, so every assignment recomposes the status text shown by
     * AppUnlockScreen.
     */
    private var message by mutableStateOf("")
    /**
     * Holds "options", "code" or "bio". It is saved in onSaveInstanceState and read back in
     * onCreate to decide what to show again after recreation.
     */
    private var profileMethod = "options"
    /**
     * Non-null while a code dialog exists. onStop sets it back to null, which tells onResume to
     * build a new one.
     */
    private var codeDialog: AlertDialog? = null
    /**
     * The running code verification, cancelled in onStop; cancelling it still runs its finally
     * block, which wipes the entered digits.
     */
    private var codeJob: Job? = null

    /**
     * Read from the intent on every access. A non-null value switches every method onto the
     * profile path instead of the app-lock path.
     */
    private val profileId get() = intent.getStringExtra("profile")
    /**
     * Searches the profile list on every read and falls back to "Profile" when no entry matches
     * the id.
     */
    private val profileName
        get() =
            GalleryProfiles.list(this).find { it.id == profileId }?.name ?: "Profile"
    /**
     * Any value other than "enable" or "disable" is handled like the default "unlock"; the raw
     * value is also passed to AppLock.setAuthenticated.
     */
    private val mode get() = intent.getStringExtra("mode") ?: "unlock"

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A profile id takes precedence over mode, so a profile request always shows the profile
        // wording.
        message =
            when {
                profileId != null -> getString(R.string.security_unlock_profile, profileName)
                mode == "enable" -> "Set up app lock"
                mode == "disable" -> "Turn off app lock"
                else -> "Unlock to continue"
            }

        // The "Use All Media" escape is offered only when the activity runs as a profile guard and
        // the locked profile is not "all-media" itself.
        val canSwitchToAll =
            profileId != null &&
                intent.getBooleanExtra("profileGuard", false) &&
                profileId != "all-media"

        val root = FrameLayout(this).apply {
            fitsSystemWindows = true
            setBackgroundColor(MaterialColors.getColor(this, app.iso.gk.R.attr.colorSurface))
        }
        root.addView(
            ComposeView(this).apply {
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
                )
                setContent {
                    SharedAndroidTheme(this) {
                        AppUnlockScreen(
                            "obvoTo",
                            message,
                            Modifier.padding(horizontal = 24.dp),
                            true,
                            MaterialTheme.typography.headlineSmall.copy(
                                fontSize = 30.sp
                            ),
                            Color(
                                MaterialColors.getColor(
                                    this@apply,
                                    app.iso.gk.R.attr.colorOnSurfaceVariant
                                )
                            ),
                            8.dp,
                            brand = { Icon(Icons.Filled.Lock, contentDescription = null) }
                        ) {
                            if (canSwitchToAll) {
                                Button(
                                    onClick = ::switchToAll
                                ) { Text("Use All Media") }
                            }
                        }
                    }
                }
            },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        setContentView(
            root
        )
        // Back takes the same exit as every other abandoned path, not the default finish of this
        // activity alone.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                cancel()
            }
        })
        // Callbacks arrive on the main executor, so they can touch views and dialogs directly.
        prompt =
            BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        if (profileId != null) {
                            // withResumed runs the grant only once the activity is resumed, so
                            // setResult and finish happen in the foreground.
                            lifecycleScope.launch {
                                lifecycle.withResumed {
                                    profileSuccess(deviceAuthenticated = true)
                                }
                            }
                        } else {
                            // A StorageFailure counts the same as an unsaved result. Both open the
                            // failure dialog, whose retry starts the prompt again.
                            val saved =
                                try {
                                    AppLock.setAuthenticated(this@AppUnlockActivity, mode)
                                } catch (_: ProfileSecurity.StorageFailure) {
                                    false
                                }
                            if (saved) finish() else profileStorageFailure { authenticate() }
                        }
                    }

                    override fun onAuthenticationError(
                        errorCode: Int,
                        errString: CharSequence
                    ) {
                        // Errors that arrive while the activity is going away are dropped, so no
                        // dialog opens on a dying window.
                        if (isFinishing || isDestroyed) return
                        // Cancels made by the user exit quietly. Any other error shows its text
                        // with a choice to retry or to leave.
                        when (errorCode) {
                            BiometricPrompt.ERROR_USER_CANCELED,
                            BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                            BiometricPrompt.ERROR_CANCELED -> cancel()

                            else ->
                                AlertDialog.Builder(this@AppUnlockActivity)
                                    .setTitle("Unable to authenticate")
                                    .setMessage(errString)
                                    .setPositiveButton(R.string.security_retry) { _, _ ->
                                        authenticate()
                                    }
                                    .setNegativeButton(android.R.string.cancel) { _, _
                                        ->
                                        cancel()
                                    }
                                    .setOnCancelListener { cancel() }
                                    .show()
                        }
                    }

                    // An unrecognised biometric leaves the system prompt open for another try, so
                    // there is nothing to do here.
                    override fun onAuthenticationFailed() {}
                }
            )
        profileMethod = state?.getString("profileMethod") ?: "options"
        // A fresh start shows the options. After recreation the code dialog is reopened when that
        // was the active path. For "bio" nothing is reposted, so a second prompt is not started.
        if (profileId != null) {
            if (state == null) {
                // Posting waits until the content view is attached before any dialog or prompt
                // opens.
                root.post { profileOptions() }
            } else if (profileMethod == "code") {
                root.post { showCode() }
            } else if (profileMethod != "bio") {
                root.post { profileOptions() }
            }
        } else if (state == null) {
            root.post { authenticate() }
        }
    }

    /**
     * Asks for authentication of the "all-media" profile, switches to it, then starts MainActivity
     * in a cleared task and finishes this screen.
     */
    private fun switchToAll() {
        ProfileAuthentication.require(
            this,
            "all-media"
        ) {
            ProfileActivation.switch(this, "all-media") {
                startActivity(
                    Intent(
                        this,
                        MainActivity::class.java
                    )
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
                finish()
            }
        }
    }

    /**
     * Only the method is saved; the typed code is never saved, because the code field has saving
     * disabled.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(
            "profileMethod",
            profileMethod
        )
        super.onSaveInstanceState(
            outState
        )
    }

    /**
     * Cancels verification, then dismisses the dialog so its window is not leaked. Clearing the
     * reference lets onResume rebuild the dialog.
     */
    override fun onStop() {
        codeJob?.cancel()
        codeDialog?.dismiss()
        codeDialog = null
        super.onStop()
    }

    /**
     * Restores the code dialog that onStop dismissed. The post runs it after resume completes, and
     * it is skipped if the activity is finishing.
     */
    override fun onResume() {
        super.onResume()
        if (profileId != null && profileMethod == "code" && codeDialog == null)
            window.decorView.post {
                if (!isFinishing) showCode()
            }
    }

    /**
     * deviceAuthenticated is true only on the BiometricPrompt path; the code path keeps the
     * default false and skips the device confirmation.
     */
    private fun profileSuccess(deviceAuthenticated: Boolean = false) {
        val id = profileId ?: return
        try {
            when {
                // When launched with setupDevice, success turns on device authentication for the
                // profile before access is granted.
                intent.getBooleanExtra("setupDevice", false) ->
                    ProfileSecurity.setDevice(
                        this,
                        id,
                        true
                    )

                // If ProfileSecurity does not confirm device authentication for this profile, the
                // result is treated as a cancel and no grant is made.
                deviceAuthenticated && !ProfileSecurity.confirmDeviceAuthentication(this, id) ->
                {
                    cancel()
                    return
                }
            }
            // Grant and RESULT_OK happen only after every check above has passed without a
            // StorageFailure.
            ProfileSecurity.grant(this, id)
            setResult(Activity.RESULT_OK)
            finish()
        } catch (_: ProfileSecurity.StorageFailure) {
            profileStorageFailure { profileSuccess(deviceAuthenticated) }
        }
    }

    /**
     * The retry lambda decides which step runs again. Cancel, back or an outside tap all lead to
     * cancel().
     */
    private fun profileStorageFailure(retry: () -> Unit) {
        message = getString(R.string.security_save_failed)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.security_save_failed)
            .setMessage(R.string.security_save_failed_message)
            .setPositiveButton(R.string.security_retry) { _, _ -> retry() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> cancel() }
            .setOnCancelListener { cancel() }
            .show()
    }

    private fun profileOptions() {
        val id = profileId ?: return
        // Setup mode skips the choice of method and goes straight to device authentication.
        if (intent.getBooleanExtra("setupDevice", false)) {
            authenticate()
            return
        }
        val hasDevice: Boolean
        val hasCode: Boolean
        // Both flags are read before branching, so a StorageFailure on either leaves no half-made
        // choice; retry runs this whole method again.
        try {
            hasDevice = ProfileSecurity.device(this, id)
            hasCode = ProfileSecurity.hasCode(this, id)
        } catch (_: ProfileSecurity.StorageFailure) {
            profileStorageFailure { profileOptions() }
            return
        }
        when {
            // Item 0 starts device authentication and item 1 opens the code dialog. With neither
            // method set up, the else branch cancels.
            hasDevice && hasCode -> {
                profileMethod = "options"
                MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.security_unlock_profile, profileName))
                    .setItems(
                        arrayOf(
                            "Android fingerprint, face, or device password",
                            "Profile code"
                        )
                    ) { _, which ->
                        if (which == 0) authenticate() else showCode()
                    }
                    .setOnCancelListener { cancel() }
                    .show()
            }

            hasCode -> showCode()
            hasDevice -> authenticate()
            else -> cancel()
        }
    }

    private fun showCode() {
        val id = profileId ?: return
        // The duplicate check stops onCreate's post and onResume from opening two dialogs at once.
        if (isFinishing || codeDialog?.isShowing == true) return
        profileMethod = "code"
        val input =
            EditText(this).apply {
                hint = "Profile code"
                contentDescription = "Profile code"
                // The numeric password input type brings up a digit keypad and hides the code; the
                // length filter caps entry at 12 digits.
                inputType =
                    InputType.TYPE_CLASS_NUMBER or
                        InputType.TYPE_NUMBER_VARIATION_PASSWORD
                // Disabling save keeps the typed code out of the saved instance state, and the
                // autofill setting keeps it away from autofill services.
                isSaveEnabled = false
                filters = arrayOf(InputFilter.LengthFilter(12))
                setSingleLine()
                transformationMethod = PasswordTransformationMethod.getInstance()
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            }
        // The positive listener is null here and replaced in the show listener, so a tap does not
        // close the dialog and a wrong code can be tried again.
        val dialog =
            MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.security_unlock_profile, profileName))
                .setView(input)
                .setPositiveButton("Unlock", null)
                .setNegativeButton(android.R.string.cancel) { _, _ -> cancel() }
                .setOnCancelListener { cancel() }
                .create()
        codeDialog = dialog
        dialog.setOnShowListener {
            // FLAG_SECURE blocks screenshots and screen capture of the code dialog.
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Lockout is checked before the input is read; a positive wait is treated as
                // milliseconds left.
                val waitMs =
                    try {
                        ProfileSecurity.waitMillis(this, id)
                    } catch (_: ProfileSecurity.StorageFailure) {
                        input.error = getString(R.string.security_save_retry_error)
                        return@setOnClickListener
                    }
                if (waitMs > 0) {
                    // Rounds up to whole seconds: 1500 ms gives (1500 + 999) / 1000 = 2, and 1 ms
                    // gives 1.
                    input.error = "Try again in ${(waitMs + 999) / 1000} seconds"
                    return@setOnClickListener
                }
                val editable = input.text ?: return@setOnClickListener
                // The code is copied into a CharArray and the field is cleared at once; the array
                // is zero-filled in finally.
                val code =
                    CharArray(editable.length) { editable[it] }
                editable.clear()
                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                // Disabling the button keeps a second verification from starting while one is
                // running.
                button.isEnabled = false
                message = "Checking profile code…"
                codeJob =
                    lifecycleScope.launch {
                        try {
                            val verified =
                                withContext(Dispatchers.Default) {
                                    ProfileSecurity.verify(this@AppUnlockActivity, id, code)
                                }
                            // The result is handled once the activity is resumed; if it stops
                            // first, onStop cancels this job and the dialog is rebuilt on resume.
                            lifecycle.withResumed {}
                            if (verified) {
                                dialog.dismiss()
                                profileSuccess()
                            } else {
                                // After a failed check, the wait is read again so a lockout
                                // message can be told apart from a plain wrong code.
                                input.error =
                                    if (ProfileSecurity.waitMillis(this@AppUnlockActivity, id) > 0)
                                        "Too many attempts. Please wait before trying again."
                                    else "Incorrect profile code"
                                message =
                                    getString(
                                        R.string.security_unlock_profile,
                                        profileName
                                    )
                                button.isEnabled = true
                            }
                        } catch (_: ProfileSecurity.StorageFailure) {
                            input.error = getString(R.string.security_save_retry_error)
                            message =
                                getString(
                                    R.string.security_unlock_profile,
                                    profileName
                                )
                            button.isEnabled = true
                        } finally {
                            // Wipe the entered code from memory
                            code.fill('\u0000')
                        }
                    }
            }
        }
        dialog.show()
    }

    /**
     * On a profile path this marks "bio", so recreation does not reopen the code dialog.
     */
    private fun authenticate() {
        if (profileId != null) profileMethod = "bio"
        val weak = BiometricManager.Authenticators.BIOMETRIC_WEAK
        val deviceCredential = BiometricManager.Authenticators.DEVICE_CREDENTIAL
        // Weak biometrics or the device credential are accepted; either one satisfies the prompt.
        val authenticators = weak or deviceCredential
        // Any result other than BIOMETRIC_SUCCESS means neither method is usable. The dialog then
        // points to the enrollment settings on API 30 and above, or the security settings below
        // that.
        if (BiometricManager.from(this).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
            AlertDialog.Builder(this)
                .setTitle("Device security required")
                .setMessage(
                    "Set up biometrics or a screen lock in Android settings, then reopen obvoTo."
                )
                .setPositiveButton("Open settings") { _, _ ->
                    startActivity(
                        Intent(
                            if (Build.VERSION.SDK_INT >= 30) Settings.ACTION_BIOMETRIC_ENROLL else Settings.ACTION_SECURITY_SETTINGS
                        )
                    )
                    // Opening settings also leaves the locked screen, so the user comes back by
                    // reopening the app.
                    cancel()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> cancel() }
                .setOnCancelListener { cancel() }
                .show()
            return
        }
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(
                    profileId?.let { getString(R.string.security_unlock_profile, profileName) }
                        ?: "Unlock obvoTo"
                )
                .setSubtitle(
                    when (mode) {
                        "enable" -> "Confirm to enable app lock"
                        "disable" -> "Confirm to disable app lock"
                        else -> "Verify your identity to continue"
                    }
                )
                .setAllowedAuthenticators(authenticators)
                .build()
        )
    }

    /**
     * A profile request reports RESULT_CANCELED. As a guard it calls finishAffinity, which also
     * closes the activities below it in the task. Cancelling "enable" while app lock is still off
     * only finishes this screen; every other app-lock cancel calls finishAffinity.
     */
    private fun cancel() {
        if (profileId != null) {
            setResult(Activity.RESULT_CANCELED)
            if (intent.getBooleanExtra("profileGuard", false)) finishAffinity() else finish()
        } else if (mode == "enable" && !AppLock.enabled(this)) finish() else finishAffinity()
    }
}
