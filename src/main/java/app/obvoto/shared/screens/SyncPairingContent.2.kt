package app.obvoto.shared.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.obvoto.shared.controls.SectionTabs
import app.obvoto.shared.gestures.adjacentTabSwipe

// Lays out the heading, the pairing method tabs and the content
// for the method currently chosen.
@Composable
fun SyncPairingPanel(
    methods: List<SyncPairingMethod>,
    selected: SyncPairingMethod,
    visible: Boolean,
    busy: Boolean,
    onSelect: (SyncPairingMethod) -> Unit,
    heading: @Composable (String) -> Unit,
    nativeTabs: (@Composable (tabs: List<String>, selectedTab: String, onSelect: (String) -> Unit) -> Unit)? = null,
    beforeActions: @Composable () -> Unit = {},
    code: @Composable () -> Unit,
    qr: @Composable (Boolean) -> Unit,
    nfc: @Composable () -> Unit = {},
    keepQrInvitationVisible: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // An unavailable selection falls back to the code method.
    val method = selected.takeIf { it in methods } ?: SyncPairingMethod.CODE
    // Ignore no-op or unavailable taps, and any tap while busy.
    val selectTab = remember(busy, method, methods, onSelect) {
        { next: SyncPairingMethod ->
            if (!busy && next != method && next in methods) {
                onSelect(next)
            }
        }
    }
    // Reading the latest lambda through this state lets the callbacks below keep their identity
    // while busy or the selection changes, yet still apply the current busy check.
    val selection = rememberUpdatedState(selectTab)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (visible) {
            heading("Pair a new device")

            // With a single method there is nothing to switch to, so no tabs are shown.
            if (methods.size > 1) {
                val labels = methods.map { it.label }
                val selectLabel = remember(methods, selection) {
                    { label: String ->
                        val match = methods.find { it.label == label }
                        // An unknown label is ignored; with duplicate labels the first matching
                        // method wins.
                        if (match != null) selection.value(match)
                    }
                }
                if (nativeTabs != null) {
                    nativeTabs(labels, method.label, selectLabel)
                } else {
                    val selectedIndex = methods.indexOf(method)
                    val selectIndex = remember(selection, methods) {
                        { index: Int -> selection.value(methods[index]) }
                    }
                    SectionTabs(
                        labels = labels,
                        selectedLabel = method.label,
                        onSelect = selectLabel,
                        modifier = Modifier.adjacentTabSwipe(
                            selectedIndex = selectedIndex,
                            tabCount = methods.size,
                            selectIndex = selectIndex,
                        ),
                    )
                }
            }
        }
        // Composed whether or not the panel is visible, unlike the heading and tabs.
        beforeActions()
        when (method) {
            SyncPairingMethod.CODE -> {
                if (visible) code()
            }
            SyncPairingMethod.QR -> {
                // The QR content can stay composed while the panel is hidden; it gets the
                // visibility so it can tell the two cases apart.
                if (visible || keepQrInvitationVisible) qr(visible)
            }
            SyncPairingMethod.NFC -> {
                if (visible) nfc()
            }
        }
    }
}
