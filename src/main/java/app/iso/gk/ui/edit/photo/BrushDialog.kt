/*
 * Lets the user set a brush's colour, size and opacity, pushing each change straight to a
 * BrushListener and mirroring it on a preview image. Size and opacity are read from
 * SettingsSharedPrefs when the view is created and saved again on every user slider move. Colour
 * resets to the same palette entry each time the view is created and changes through ColorAdapter
 * taps, which arrive in onColorClicked.
 */
package app.iso.gk.ui.edit.photo

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.iso.gk.adapter.ColorAdapter
import app.iso.gk.databinding.DialogBrushBinding
import app.iso.gk.utils.BrushListener
import app.iso.gk.utils.ColorListener
import app.iso.gk.utils.Data
import app.iso.gk.utils.SettingsSharedPrefs
import app.iso.gk.utils.showColorPickerDialog

class BrushDialog(private val listener: BrushListener? = null) : DialogFragment(), ColorListener {
    /** The opener's listener, or the activity's once the system has recreated this dialog. */
    private val brushListener get() = listener ?: requireActivity() as BrushListener

    private lateinit var binding: DialogBrushBinding
    /**
     * The initializer sets the backing field without running the setter; every later assignment
     * notifies the listener and tints the preview, so it needs binding to exist.
     */
    var color: Int = Data.colors[6].toInt()
        set(color) {
            field = color
            brushListener.onColorChanged(color)
            setIconPreviewColor()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DialogBrushBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Goes through the setter, so the listener hears the default colour and the preview is
        // tinted, which is why it must follow onCreateView.
        color = Data.colors[6].toInt()
        setOpacity()
        setSize()

        setupRecyclerViewColors()

        setListeners()
    }

    private fun setSize() {
        val size = SettingsSharedPrefs.getBrushSize(requireContext())
        binding.sliderBrushSize.value = size
        brushListener.onBrushSizeChanged(size)
        setIconPreviewSize(size)
    }

    private fun setOpacity() {
        val opacity = SettingsSharedPrefs.getBrushOpacity(requireContext())
        binding.sliderOpacity.value = opacity.toFloat()
        brushListener.onOpacityChanged(opacity)
        setIconPreviewAlpha(opacity.toFloat())
    }

    private fun setupRecyclerViewColors() {
        val adapter = ColorAdapter(this)
        binding.recyclerView.adapter = adapter
    }

    private fun setListeners() {
        // Only user drags are forwarded and saved; values set in code, as in setSize and
        // setOpacity, are ignored.
        binding.sliderBrushSize.addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                brushListener.onBrushSizeChanged(value)
                setIconPreviewSize(value)
                SettingsSharedPrefs.setBrushSize(value, requireContext())
            }
        }

        binding.sliderOpacity.addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                // The float slider value is truncated before notifying and saving, so 42.9 becomes
                // 42.
                brushListener.onOpacityChanged(value.toInt())
                setIconPreviewAlpha(value)
                SettingsSharedPrefs.setBrushOpacity(value.toInt(), requireContext())
            }
        }
    }

    private fun setIconPreviewSize(size: Float) {
        val params = binding.imgBrushPreview.layoutParams
        // The brush size is used directly as width and height in pixels, truncated, so 12.7 gives
        // a 12 by 12 preview.
        params.width = size.toInt()
        params.height = size.toInt()
        binding.imgBrushPreview.layoutParams = params
        binding.imgBrushPreview.requestLayout()
    }

    private fun setIconPreviewColor() {
        binding.imgBrushPreview.imageTintList = ColorStateList.valueOf(color)
    }

    override fun onColorClicked(color: Int, positionSelected: Int) {
        // Entry 0 opens the colour picker seeded with the current colour and applies its result
        // through the setter; any other entry applies the tapped colour at once.
        if (positionSelected == 0) {
            requireActivity().showColorPickerDialog(this.color, viewLifecycleOwner) {
                this.color = it
            }
        } else {
            this.color = color
        }
    }

    private fun setIconPreviewAlpha(alpha: Float) {
        // Divides the opacity by 100 for View.alpha, so 50 shows as 0.5.
        binding.imgBrushPreview.alpha = alpha / 100
    }
}
