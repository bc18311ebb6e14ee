/*
 * Shows a bottom sheet with three buttons, and each button reports its TypeScreen choice to a
 * listener and then closes the sheet. The listener is the one passed to the constructor. If none
 * was passed, it is the host activity, and the cast throws when that activity does not implement
 * SetWallpaperListener.
 */
package app.iso.gk.ui.bottomsheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.iso.gk.databinding.BottomSheetSetWallpaperImageBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SetWallpaperImageBottomSheet(
    private val listener: SetWallpaperListener? = null
) : BottomSheetDialogFragment() {

    /** The opener's listener, or the activity's once the system has recreated this sheet. */
    private val setWallpaperListener get() = listener ?: requireActivity() as SetWallpaperListener

    enum class TypeScreen { HOME, LOCK, HOME_LOCK }

    interface SetWallpaperListener {
        fun onSetWallpaperBtnClicked(typeScreen: TypeScreen)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = BottomSheetSetWallpaperImageBinding.inflate(layoutInflater)
        binding.apply {
            btnHome.setOnClickListener {
                setWallpaperListener.onSetWallpaperBtnClicked(TypeScreen.HOME)
                // The listener is called before dismiss, so the activity fallback is resolved
                // while the fragment is still attached.
                dismiss()
            }
            btnLock.setOnClickListener {
                setWallpaperListener.onSetWallpaperBtnClicked(TypeScreen.LOCK)
                dismiss()
            }
            btnHomeLock.setOnClickListener {
                setWallpaperListener.onSetWallpaperBtnClicked(TypeScreen.HOME_LOCK)
                dismiss()
            }
        }
        return binding.root
    }

}
