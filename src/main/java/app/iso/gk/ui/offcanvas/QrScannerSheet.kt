/*
 * Shows a bottom sheet that reads a pairing QR code from the back camera or from a picked image,
 * and passes the extracted device key to a caller-supplied callback. Callers open it through the
 * companion show, which stores the two callbacks and refuses to add a second copy. onCreateView
 * builds the whole layout in code. onViewCreated then either binds a CameraX preview with frame
 * analysis, or shows a rationale panel and asks for camera permission. Camera frames and gallery
 * images both go through QrCodeUtils decoding and extractDeviceKey, and the first non-null key
 * dismisses the sheet before onKeyDetected runs.
 */
package app.iso.gk.ui.offcanvas

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.iso.gk.R
import app.iso.gk.utils.QrCodeUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class QrScannerSheet : BottomSheetDialogFragment() {

    /**
     * Set only by the companion show before the sheet is displayed; if the fragment is built any
     * other way, both stay null and every ?.invoke below does nothing.
     */
    private var onKeyDetected: ((String) -> Unit)? = null
    private var onManualEntryRequested: (() -> Unit)? = null

    /**
     * View references live from onCreateView until onDestroyView nulls them, so late camera or
     * permission callbacks land on null-safe calls instead of detached views.
     */
    private var previewView: PreviewView? = null
    private var permissionContainer: View? = null
    private var torchButton: ImageButton? = null
    private var camera: Camera? = null
    /**
     * Starts false to match the ic_flash_off icon set in onCreateView; toggleTorch flips it before
     * telling the camera.
     */
    private var isTorchOn = false
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * A single thread runs the frame analyzer, so frames are decoded one at a time; it belongs to
     * the fragment instance and is shut down in onDestroy rather than with the view.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Written on the analyzer thread and never reset, so the camera path delivers at most one key
     * per sheet; the gallery path does not consult it.
     */
    private var hasDetected = false

    /**
     * Registered in a property initializer because registerForActivityResult must run before the
     * fragment is started; a denial just keeps the rationale panel up.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            showCameraPreview()
            startCamera()
        } else {
            showPermissionNeeded()
        }
    }
    
    /**
     * GetContent hands back null when the picker is closed without a choice, and that case is
     * ignored.
     */
    internal val galleryPicker = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
            processGalleryImage(uri)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        // Every size below is in dp times density, e.g. 16 dp on a density-2.0 screen gives 32 px
        // padding.
        val d = ctx.resources.displayMetrics.density

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding((16 * d).toInt(), (12 * d).toInt(), (16 * d).toInt(), (20 * d).toInt())
        }

        // Header
        val header = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        val title = TextView(ctx).apply {
            setText(R.string.qr_scan_title)
            textSize = 20f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(MaterialColors.getColor(this, R.attr.colorOnSurface))
        }
        // Zero width with weight 1 lets the title take all space left over, pushing the close
        // button to the end of the row.
        header.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        val closeBtn = ImageButton(ctx).apply {
            setImageResource(R.drawable.ic_close)
            contentDescription = "Close"
            background = null
            imageTintList = ColorStateList.valueOf(
                MaterialColors.getColor(this, android.R.attr.textColorPrimary)
            )
            setOnClickListener { dismiss() }
        }
        header.addView(closeBtn, LinearLayout.LayoutParams((40 * d).toInt(), (40 * d).toInt()))
        root.addView(header)

        // Instruction
        val subtitle = TextView(ctx).apply {
            setText(R.string.qr_scan_instruction)
            textSize = 13f
            setTextColor(MaterialColors.getColor(this, android.R.attr.textColorSecondary))
            setPadding(0, (4 * d).toInt(), 0, (14 * d).toInt())
        }
        root.addView(subtitle)

        // Camera Frame Container
        val frameContainer = FrameLayout(ctx).apply {
            val cornerRadius = 16 * d
            background = GradientDrawable().apply {
                setColor(Color.BLACK)
                this.cornerRadius = cornerRadius
            }
            // Clips the preview and overlays to the rounded background, so the camera image gets
            // the 16 dp corners too.
            clipToOutline = true
        }
        val frameHeight = (320 * d).toInt()
        root.addView(frameContainer, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            frameHeight
        ))

        // 1. CameraX Preview
        previewView = PreviewView(ctx).apply {
            // FILL_CENTER fills the 320 dp frame and crops whatever overflows, so no letterbox
            // bars appear.
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
        frameContainer.addView(previewView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // 2. Overlay Scrim & Reticle Square
        val reticleView = QrReticleView(ctx)
        frameContainer.addView(reticleView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // 3. Flashlight Toggle Button
        torchButton = ImageButton(ctx).apply {
            setImageResource(R.drawable.ic_flash_off)
            contentDescription = "Toggle flashlight"
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#80000000"))
                shape = GradientDrawable.OVAL
            }
            imageTintList = ColorStateList.valueOf(Color.WHITE)
            setPadding((10 * d).toInt(), (10 * d).toInt(), (10 * d).toInt(), (10 * d).toInt())
            setOnClickListener { toggleTorch() }
        }
        val torchParams = FrameLayout.LayoutParams((44 * d).toInt(), (44 * d).toInt()).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = (12 * d).toInt()
            marginEnd = (12 * d).toInt()
        }
        frameContainer.addView(torchButton, torchParams)

        // 4. Permission Rationale View Container (Initially Hidden)
        permissionContainer = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#F0121212"))
            setPadding((24 * d).toInt(), (24 * d).toInt(), (24 * d).toInt(), (24 * d).toInt())
            visibility = View.GONE

            val icon = ImageView(ctx).apply {
                setImageResource(R.drawable.ic_qr_code_scanner)
                imageTintList = ColorStateList.valueOf(MaterialColors.getColor(this, R.attr.colorPrimary))
            }
            addView(icon, LinearLayout.LayoutParams((48 * d).toInt(), (48 * d).toInt()))

            val text = TextView(ctx).apply {
                setText(R.string.qr_camera_permission)
                textSize = 14f
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setPadding(0, (12 * d).toInt(), 0, (16 * d).toInt())
            }
            addView(text)

            val grantBtn = MaterialButton(ctx).apply {
                setText(R.string.qr_allow_camera)
                cornerRadius = (12 * d).toInt()
                setOnClickListener {
                    // Re-asks from the panel; the same launcher callback decides between preview
                    // and panel again.
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                }
            }
            addView(grantBtn, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        frameContainer.addView(permissionContainer, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        // Action Buttons (Gallery Picker & Manual Entry)
        val actionsLL = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, (14 * d).toInt(), 0, 0)
        }

        val galleryBtn = MaterialButton(ctx).apply {
            setText(R.string.qr_choose_image)
            setIconResource(R.drawable.ic_photo_library)
            iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
            cornerRadius = (12 * d).toInt()
            minHeight = (50 * d).toInt()
            
            // Secondary theme colors for background, text and icon
            val bgColor = MaterialColors.getColor(this, R.attr.colorSecondary)
            val textColorOnBg = MaterialColors.getColor(this, R.attr.colorOnSecondary)
            backgroundTintList = ColorStateList.valueOf(bgColor)
            setTextColor(textColorOnBg)
            iconTint = ColorStateList.valueOf(textColorOnBg)

            setOnClickListener {
                // The MIME filter limits the picker to images, whose result goes to
                // processGalleryImage.
                galleryPicker.launch("image/*")
            }
        }
        val galleryParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginEnd = (4 * d).toInt()
        }
        actionsLL.addView(galleryBtn, galleryParams)

        val manualBtn = MaterialButton(ctx).apply {
            setText(R.string.qr_enter_code)
            cornerRadius = (12 * d).toInt()
            minHeight = (50 * d).toInt()

            val bgColor = MaterialColors.getColor(this, R.attr.colorSecondary)
            val textColorOnBg = MaterialColors.getColor(this, R.attr.colorOnSecondary)
            backgroundTintList = ColorStateList.valueOf(bgColor)
            setTextColor(textColorOnBg)

            setOnClickListener {
                // Dismiss is requested first, then the caller's manual-entry callback runs.
                dismiss()
                onManualEntryRequested?.invoke()
            }
        }
        val manualParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = (4 * d).toInt()
        }
        actionsLL.addView(manualBtn, manualParams)

        root.addView(actionsLL)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the views exist because the show helpers touch them and startCamera binds to
        // viewLifecycleOwner.
        checkCameraPermissionAndStart()
    }

    private fun checkCameraPermissionAndStart() {
        val isGranted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (isGranted) {
            showCameraPreview()
            startCamera()
        } else {
            showPermissionNeeded()
            // The panel is shown before the system prompt so a denial leaves it in place with its
            // grant button.
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun showCameraPreview() {
        // showPermissionNeeded never hides previewView; the opaque panel only covers it, so this
        // just lifts the panel.
        previewView?.visibility = View.VISIBLE
        permissionContainer?.visibility = View.GONE
        torchButton?.visibility = View.VISIBLE
    }

    private fun showPermissionNeeded() {
        permissionContainer?.visibility = View.VISIBLE
        torchButton?.visibility = View.GONE
    }

    private fun toggleTorch() {
        // Does nothing until bindToLifecycle has produced a camera, e.g. while permission is still
        // pending.
        val cam = camera ?: return
        isTorchOn = !isTorchOn
        cam.cameraControl.enableTorch(isTorchOn)
        torchButton?.setImageResource(if (isTorchOn) R.drawable.ic_flash_on else R.drawable.ic_flash_off)
    }

    private fun startCamera() {
        val ctx = context ?: return
        // The provider arrives as a future; the listener runs on the main executor, so its view
        // and dialog work is on the UI thread.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(ctx)
        cameraProviderFuture.addListener({
            // The fragment can be removed while the provider is still loading; binding then would
            // use a dead view lifecycle.
            if (!isAdded) return@addListener
            try {
                cameraProvider = cameraProviderFuture.get()
                val provider = cameraProvider ?: return@addListener

                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView?.surfaceProvider)

                // With KEEP_ONLY_LATEST, frames arriving while the analyzer is busy are dropped
                // and only the newest waits, so decoding never queues up.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy ->
                    if (!hasDetected && isAdded) {
                        val decodedText = QrCodeUtils.decodeQrFromImageProxy(imageProxy)
                        // Closing right after decoding releases the frame so CameraX can deliver
                        // the next one; an unclosed proxy stalls analysis.
                        imageProxy.close()
                        
                        val key = QrCodeUtils.extractDeviceKey(decodedText)
                        // Setting hasDetected here, before posting to the UI thread, makes frames
                        // already in flight fall into the else branch.
                        if (key != null && !hasDetected) {
                            hasDetected = true
                            activity?.runOnUiThread {
                                if (isAdded) {
                                    // Haptic feedback on detection
                                    previewView?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                    // State-loss dismiss avoids a crash if the state was saved
                                    // between detection and this UI post; the callback runs after
                                    // the dismiss request.
                                    dismissAllowingStateLoss()
                                    onKeyDetected?.invoke(key)
                                }
                            }
                        }
                    } else {
                        imageProxy.close()
                    }
                }

                // Clears any earlier bindings on the shared provider before binding the preview
                // and analysis use cases.
                provider.unbindAll()
                // Tying the camera to the view lifecycle stops it automatically when the view is
                // destroyed; the returned Camera feeds toggleTorch.
                camera = provider.bindToLifecycle(
                    viewLifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageAnalysis
                )
            } catch (e: Throwable) {
                // Camera setup failures hide the torch and offer the gallery picker instead.
                torchButton?.visibility = View.GONE
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle("Camera Unavailable")
                    .setMessage("The camera could not be started. You can choose an image of the pairing QR code instead.")
                    .setPositiveButton("Choose Image") { _, _ -> galleryPicker.launch("image/*") }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        }, ContextCompat.getMainExecutor(ctx))
    }

    private fun processGalleryImage(uri: Uri) {
        val ctx = context ?: return
        // Decoding runs on the IO dispatcher inside the view-lifecycle scope, so the coroutine is
        // cancelled if the view goes away first.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val decodedText = QrCodeUtils.decodeQrFromUri(ctx, uri)
            val key = QrCodeUtils.extractDeviceKey(decodedText)
            withContext(Dispatchers.Main) {
                // Guards against the sheet being removed while the image was decoding.
                if (!isAdded) return@withContext
                if (key != null) {
                    dismissAllowingStateLoss()
                    onKeyDetected?.invoke(key)
                } else {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle("QR Code Not Found")
                        .setMessage("No valid pairing QR code was detected in the chosen image. Please choose an image clearly displaying the pairing QR code.")
                        .setPositiveButton("Try Again") { _, _ -> galleryPicker.launch("image/*") }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Open the sheet fully expanded
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onDestroyView() {
        try {
            // Releases the camera before the views are dropped; failures here are ignored so
            // teardown always finishes.
            cameraProvider?.unbindAll()
        } catch (e: Throwable) { }
        previewView = null
        permissionContainer = null
        torchButton = null
        camera = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown accepts no new frames but lets a frame already running finish.
        cameraExecutor.shutdown()
    }

    /**
     * Draws a dimmed scrim around a centered square and bracket marks at its four corners, sized
     * from the view's current width and height.
     */
    private class QrReticleView(context: Context) : View(context) {
        private val scrimPaint = Paint().apply {
            color = Color.parseColor("#66000000")
            style = Paint.Style.FILL
        }
        private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The theme colour is read from this view's context, so the brackets follow the
            // sheet's theme.
            color = MaterialColors.getColor(this@QrReticleView, R.attr.colorPrimary)
            strokeWidth = 4f * resources.displayMetrics.density
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val w = width.toFloat()
            val h = height.toFloat()

            // The square is 70% of the shorter side, e.g. a 360 x 320 px view gives min(252, 224)
            // = 224, left = 68, top = 48, right = 292, bottom = 272.
            val reticleSize = kotlin.math.min(w * 0.7f, h * 0.7f)
            val left = (w - reticleSize) / 2f
            val top = (h - reticleSize) / 2f
            val right = left + reticleSize
            val bottom = top + reticleSize

            // Draw Scrims background outside reticle
            // Top Scrim
            canvas.drawRect(0f, 0f, w, top, scrimPaint)
            // Bottom Scrim
            canvas.drawRect(0f, bottom, w, h, scrimPaint)
            // Left Scrim
            canvas.drawRect(0f, top, left, bottom, scrimPaint)
            // Right Scrim
            canvas.drawRect(right, top, w, bottom, scrimPaint)

            // Draw brackets/corners of reticle
            val cornerLen = reticleSize * 0.15f

            // Top-Left
            canvas.drawLine(left, top, left + cornerLen, top, linePaint)
            // Each corner draws two arms from its corner point, one horizontal and one vertical,
            // pointing into the square.
            canvas.drawLine(left, top, left, top + cornerLen, linePaint)

            // Top-Right
            canvas.drawLine(right, top, right - cornerLen, top, linePaint)
            canvas.drawLine(right, top, right, top + cornerLen, linePaint)

            // Bottom-Left
            canvas.drawLine(left, bottom, left + cornerLen, bottom, linePaint)
            canvas.drawLine(left, bottom, left, bottom - cornerLen, linePaint)

            // Bottom-Right
            canvas.drawLine(right, bottom, right - cornerLen, bottom, linePaint)
            canvas.drawLine(right, bottom, right, bottom - cornerLen, linePaint)
        }
    }

    companion object {
        /**
         * The same tag is used to add the sheet and to look for an existing one, which is what
         * blocks duplicates.
         */
        const val TAG = "qr-scanner-sheet"

        fun show(
            manager: FragmentManager,
            onKeyDetected: (String) -> Unit,
            onManualEntryRequested: () -> Unit
        ) {
            // Returns silently, dropping the callbacks, when the manager's state is saved (show
            // would throw) or a sheet with this tag is already added.
            if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
            QrScannerSheet().apply {
                // Callbacks are assigned before show so they are in place before any view or
                // camera callback can fire.
                this.onKeyDetected = onKeyDetected
                this.onManualEntryRequested = onManualEntryRequested
                show(manager, TAG)
            }
        }
    }
}
