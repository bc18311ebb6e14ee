package app.iso.gk.ui

import android.content.Context
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.iso.gk.R
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.ScreenHeader

/**
 * Makes a tool screen's Compose page the activity's content, padded by the system bars, the way
 * the backup screen hosts its page.
 */
internal fun ComponentActivity.setToolPage(content: @Composable () -> Unit): ComposeView {
    val page = ComposeView(this).apply {
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent(content)
    }
    ViewCompat.setOnApplyWindowInsetsListener(page) { view, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        insets
    }
    setContentView(page)
    ViewCompat.requestApplyInsets(page)
    return page
}

/** Title row of a tool screen with a close action, styled from a themed 22sp TextView. */
@Composable
internal fun ToolScreenHeader(c: Context, title: String, onClose: () -> Unit) {
    val reference = remember(c) { TextView(c).apply { textSize = 22f } }
    val color = Color(reference.currentTextColor)
    val style = TextStyle(
        color = color,
        fontFamily = FontFamily(reference.typeface),
        fontSize = with(LocalDensity.current) { reference.textSize.toSp() },
    )
    ScreenHeader(title, style) {
        HeaderAction("Close", onClose) {
            Icon(painterResource(R.drawable.ic_close), null, Modifier.size(24.dp), color)
        }
    }
}
