/*
 * Composables that lay out a Quick Share screen: a fixed-height header slot, a tab row, a
 * scrolling body with an optional message and progress bar, then a bottom bar. QuickSharePage
 * drives both the tab row and horizontal swipes from QuickShareTabs and reports the chosen tab
 * name through onPageChange, so the caller holds the current page. QuickShareHeader fills the
 * header slot, and QuickShareAction makes full-width buttons for the body.
 */
package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.obvoto.shared.controls.ScreenHeader
import app.obvoto.shared.controls.HeaderAction
import app.obvoto.shared.controls.SectionTabs
import app.obvoto.shared.gestures.adjacentTabSwipe

/**
 * The tab row and the swipe indices both come from this list, so its order decides which tab a
 * swipe reaches.
 */
val QuickShareTabs: List<String> =
    listOf("Share", "History", "Settings")

@Composable
fun QuickSharePage(
    header: @Composable () -> Unit,
    page: String,
    onPageChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    message: String? = null,
    active: Boolean = false,
    completed: Int = 0,
    total: Int = 0,
    messageStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
    bottomBar: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The swipe gets the current tab's position from indexOf and maps the target index back to a
    // name with QuickShareTabs[it] before calling onPageChange.
    Column(
        modifier
            .fillMaxSize()
            .adjacentTabSwipe(
                QuickShareTabs.indexOf(page),
                QuickShareTabs.size,
            ) { onPageChange(QuickShareTabs[it]) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header slot has a fixed 56dp height, so the tabs start at the same place whatever
        // the header draws.
        Box(
            Modifier
                .fillMaxWidth()
                .height(56.dp),
            contentAlignment = Alignment.TopStart,
        ) { header() }
        SectionTabs(QuickShareTabs, page, onPageChange)
        // weight(1f) gives the body all height left between the tabs and the bottom bar, so only
        // the body scrolls.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = 20.dp,
                    vertical = 16.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = {
                if (message != null) Text(message, style = messageStyle)
                if (active) Box(
                    Modifier.fillMaxWidth().height(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label lets screen readers announce the bar.
                    val progressModifier = Modifier.fillMaxWidth().semantics {
                        contentDescription = "Quick Share transfer progress"
                    }
                    // A total of zero or less shows an indeterminate bar. Otherwise the fraction
                    // is clamped, so completed 3 of total 4 gives 0.75, and 5 of 4 gives 1.
                    if (total <= 0) LinearProgressIndicator(progressModifier)
                    else LinearProgressIndicator(
                        { (completed.toFloat() / total).coerceIn(0f, 1f) },
                        progressModifier,
                    )
                }
                content()
            },
        )
        // The bottom bar sits outside the scrolling column, so it stays pinned below the body.
        bottomBar()
    }
}
/**
 * Puts the Back action and a titleInset-wide spacer before the fixed "Quick Share" title, with a
 * single overflow action after it.
 */
@Composable
fun QuickShareHeader(
    onBack: () -> Unit,
    overflowLabel: String,
    onOverflow: () -> Unit,
    backIcon: @Composable () -> Unit,
    overflowIcon: @Composable () -> Unit,
    titleStyle: TextStyle = MaterialTheme.typography.titleLarge,
    horizontalPadding: Dp = 0.dp,
    titleInset: Dp = 0.dp,
) = ScreenHeader(
    "Quick Share",
    titleStyle,
    Modifier.fillMaxSize().padding(horizontal = horizontalPadding),
    0.dp,
    leading = {
        HeaderAction(
            "Back",
            onBack,
            icon = backIcon,
        )
        Spacer(Modifier.width(titleInset))
    },
) {
    HeaderAction(
        overflowLabel,
        onOverflow,
        icon = overflowIcon,
    )
}

/**
 * Stretches to full width with an 8dp top gap, so stacked actions stay apart.
 */
@Composable
fun QuickShareAction(label: String, onClick: () -> Unit, enabled: Boolean = true) =
    OutlinedButton(onClick, Modifier.fillMaxWidth().padding(top = 8.dp), enabled) {
        Text(label)
    }
