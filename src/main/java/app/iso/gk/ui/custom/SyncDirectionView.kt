/*
 * A centred text view that shows a send or receive arrow with a spoken description. While a sync
 * runs, it pulses by fading and nudging the arrow up for sending or down for receiving. bind()
 * stores both flags so that onAttachedToWindow can restart the pulse, and detaching stops it.
 */
package app.iso.gk.ui.custom

import android.animation.ValueAnimator
import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import app.obvoto.shared.screens.syncFolderDirectionArrow

class SyncDirectionView(context: Context) : AppCompatTextView(context)
{
	private var sending = true
	private var active = false
	private var pulse: ValueAnimator? = null

	init
	{
		textSize = 20f; gravity = Gravity.CENTER
		importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
	}

	fun bind(send: Boolean, running: Boolean)
	{
		sending = send
		text = syncFolderDirectionArrow(send)
		// Idle views say Sender or Receiver, running ones Sending or Receiving.
		contentDescription = if (!running) if (send) "Sender" else "Receiver" else if (send) "Sending" else "Receiving"
		active = running
		if (!running) { stop(); return }
		// At most one animator runs; when detached, starting waits for onAttachedToWindow to call
		// bind again.
		if (pulse != null || !isAttachedToWindow) return
		pulse = ValueAnimator.ofFloat(0f, 1f).apply {
			duration = 850; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
			addUpdateListener {
				val value = it.animatedValue as Float
				// Alpha runs from 0.45 to 1, e.g. 0.725 at value 0.5, while the offset reaches 2
				// dp.
				alpha = 0.45f + 0.55f * value
				translationY = (if (sending) -2 else 2) * resources.displayMetrics.density * value
			}
			start()
		}
	}

	fun stop()
	{
		// Restores the resting look so a stopped view is fully opaque and unshifted.
		pulse?.cancel(); pulse = null; alpha = 1f; translationY = 0f
	}

	override fun onAttachedToWindow()
	{
		super.onAttachedToWindow(); bind(sending, active)
	}

	override fun onDetachedFromWindow()
	{
		stop(); super.onDetachedFromWindow()
	}
}
