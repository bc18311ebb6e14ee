package app.iso.gk.ui.mainnavigation

import androidx.compose.ui.input.nestedscroll.NestedScrollConnection

// Keeps the default behaviour for every nested scroll and fling callback.
class WheelNestedScrollConnection : NestedScrollConnection
