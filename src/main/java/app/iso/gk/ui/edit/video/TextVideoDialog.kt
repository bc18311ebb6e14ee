/*
 * Collects a text and a position for placing text on a video, and passes both to the callback
 * given at construction. The position toggle updates textPosition, Add submits the text and
 * dismisses, and Finish only dismisses. The dialog cannot be cancelled by back or an outside
 * touch.
 */
package app.iso.gk.ui.edit.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import app.iso.gk.R
import app.iso.gk.databinding.DialogTextVideoBinding
import app.iso.gk.utils.TextPosition
import app.iso.gk.utils.setBackgroundTransparent

class TextVideoDialog(
    private val notifyData: (String, TextPosition) -> Unit = { _, _ -> }
): DialogFragment() {
    private lateinit var binding: DialogTextVideoBinding
    // Starts at TOP_LEFT and holds the last checked toggle. It is read when Add is pressed.
    var textPosition = TextPosition.TOP_LEFT


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A dialog restored by the system has lost its callback.
        if (savedInstanceState != null) dismissAllowingStateLoss()
        binding = DialogTextVideoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
        isCancelable = false
    }

    private fun setListeners(){
        // Submits before dismissing, so the callback receives the current text and position.
        binding.btnAddText.setOnClickListener {
            submitText()
            dismiss()
        }

        binding.btnFinish.setOnClickListener {
            dismiss()
        }

        // Only a checked event sets the position from that button's id.
        // Unknown ids fall back to TOP_LEFT.
        binding.toggleTextPosition.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            textPosition = when (checkedId) {
                R.id.btnBottomCenter -> TextPosition.BOTTOM_CENTER
                R.id.btnBottomLeft -> TextPosition.BOTTOM_LEFT
                R.id.btnBottomRight -> TextPosition.BOTTOM_RIGHT
                R.id.btnCenter -> TextPosition.CENTER
                R.id.btnTopCenter -> TextPosition.TOP_CENTER
                R.id.btnTopLeft -> TextPosition.TOP_LEFT
                R.id.btnTopRight -> TextPosition.TOP_RIGHT
                else -> TextPosition.TOP_LEFT
            }
        }
    }

    private fun submitText(){
        val text = binding.txtVideo.text.toString()
        // Empty text is dropped without calling the callback, but the dialog still closes.
        if(text.isNotEmpty()){
            notifyData(text, textPosition)
        }

    }

    override fun onStart() {
        super.onStart()
        // Applied in onStart, once the dialog exists; before that, dialog may be null.
        dialog?.setBackgroundTransparent()
    }


}
