/*
 * Collects one line of text and a color in a dialog, and hands both to a TextListener when the add
 * button is pressed. Color picks come from a color list adapter that calls back into this dialog.
 * The color setter repaints the text field, so the binding must exist before color is assigned.
 */
package app.iso.gk.ui.edit.photo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import app.iso.gk.adapter.ColorAdapter
import app.iso.gk.databinding.DialogTextBinding
import app.iso.gk.utils.ColorListener
import app.iso.gk.utils.Data
import app.iso.gk.utils.setBackgroundTransparent
import app.iso.gk.utils.showColorPickerDialog

class TextDialog(
    private val listener: TextListener? = null
) : DialogFragment(), ColorListener {

    /** The opener's listener, or the activity's once the system has recreated this dialog. */
    private val textListener get() = listener ?: requireActivity() as TextListener

    var color: Int = Data.colors[6]
        set(value) {
            field = value
            setTextColor(value)
        }

    private lateinit var binding: DialogTextBinding


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DialogTextBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerViewColors()
        // The default assigned at construction never ran the setter, so the starting color is
        // applied here.
        setTextColor(color)
        setListeners()
    }

    private fun setTextColor(color: Int) {
        binding.txtPhoto.setTextColor(color)
    }

    private fun setupRecyclerViewColors() {
        binding.recyclerView.adapter = ColorAdapter(this)
    }

    private fun setListeners() {
        binding.btnAddText.setOnClickListener {
            notifyText()
            dismiss()
        }
    }

    private fun notifyText() {
        val text = binding.txtPhoto.text.toString()
        // An empty field sends nothing, though the click handler still dismisses. Whitespace-only
        // text counts as not empty and is sent.
        if (text.isNotEmpty()) {
            textListener.onTextChanged(text, color)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.setBackgroundTransparent()
    }

    override fun onColorClicked(color: Int, positionSelected: Int) {
        // Position 0 opens a color picker that starts at the current color and applies whatever it
        // returns. Any other position applies the adapter's color directly.
        if (positionSelected == 0) {
            requireActivity().showColorPickerDialog(this.color, viewLifecycleOwner) { colorFromDialog ->
                this.color = colorFromDialog
            }
        } else {
            this.color = color
        }
    }

    interface TextListener {
        fun onTextChanged(text: String, color: Int)
    }
}
