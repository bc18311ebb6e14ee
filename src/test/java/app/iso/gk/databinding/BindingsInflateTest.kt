package app.iso.gk.databinding

import android.app.Application
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.test.core.app.ApplicationProvider
import app.iso.gk.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Every view binding in the build inflates its layout: a view that its bind() looks up and the layout lacks fails. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BindingsInflateTest {
    @Test
    fun everyBindingInflatesItsLayout() {
        val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme)
        val inflater = LayoutInflater.from(context)
        val failures = File("target/classes/app/iso/gk/databinding").list()!!
            // activity_main holds the nav host fragment, which only its activity can inflate (StartAppTest does).
            .filter { it.endsWith("Binding.class") && it != "ActivityMainBinding.class" }
            .mapNotNull { name ->
                val binding = Class.forName("app.iso.gk.databinding." + name.removeSuffix(".class"))
                runCatching {
                    binding.methods.firstOrNull { it.name == "inflate" && it.parameterCount == 3 }
                        ?.invoke(null, inflater, FrameLayout(context), false)
                        ?: binding.getMethod("inflate", LayoutInflater::class.java, android.view.ViewGroup::class.java)
                            .invoke(null, inflater, FrameLayout(context))
                }.exceptionOrNull()?.let { "${binding.simpleName}: ${it.cause ?: it}" }
            }
        assertEquals(emptyList<String>(), failures)
    }
}
