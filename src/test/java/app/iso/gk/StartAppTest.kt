/*
 * Runs a nested Robolectric test class through JUnitCore and fails unless that run passed. The
 * nested test adds two images to a test media store and finds the one launcher activity the
 * package manager resolves. It starts that activity and advances the main looper. It then draws
 * the decor view into a PNG and gathers visible text from both classic views and Compose
 * semantics, requiring the album names Camera and Trips.
 */
package app.iso.gk

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the host creates the application from the manifest and the launcher activity from its
 * intent filter, resumes it, writes a screenshot of its first screen to target/start.png and prints its visible text,
 * which lists the albums of the two photos it inserts.
 */
class StartAppTest {
    @Test
    fun startsTheApp() {
        // JUnitCore does not rethrow the nested run's failures, so their traces are printed before
        // the single assert.
        val result = JUnitCore.runClasses(LauncherScreen::class.java)
        result.failures.forEach { println(it.trace) }
        assertTrue(result.wasSuccessful())
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LauncherScreen {
    @Test
    fun startsTheLauncher() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        println("application: ${app.javaClass.name}")
        val storage = TestMediaStore.install()
        TestMediaStore.addImage(storage, "DCIM/Camera", "beach.jpg")
        TestMediaStore.addImage(storage, "Pictures/Trips", "mountain.jpg", android.graphics.Color.RED)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() throws when no activity, or more than one, answers the launcher intent.
        val launcher = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        val activityClass = Class.forName(launcher).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Twenty rounds move the looper clock 2 s in all while about 1 s of real time passes for
        // work off the main thread.
        repeat(20) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50) }
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from rejecting a zero width or height when the view
        // was never laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // FileOutputStream throws if the target folder does not exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen of ${activity.javaClass.name} (target/start.png):")
        val text = visibleText(root).onEach { println("  $it") }
        assertTrue("the first screen does not list the albums Camera and Trips", text.containsAll(listOf("Camera", "Trips")))
    }

    /**
     * Invisibility is checked first so a hidden subtree is pruned whole; the Compose root comes
     * before the ViewGroup case because it is cast to ViewGroup too.
     */
    private fun visibleText(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is androidx.compose.ui.platform.ViewRootForTest -> composeText(view.semanticsOwner.unmergedRootSemanticsNode) +
            (0 until (view as ViewGroup).childCount).flatMap { visibleText(view.getChildAt(it)) }
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth-first: a node with Text ["Camera"] and a child with ["Trips"] yields ["Camera",
     * "Trips"].
     */
    private fun composeText(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
        node.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { composeText(it) }
}
