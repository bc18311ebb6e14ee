/*
 * Suspending pass-through that loads the draft stored under the given token.
 */
package app.iso.gk.ui.mainnavigation

import android.content.Context
import app.iso.gk.utils.SystemMoveDraft

internal suspend fun loadSavedSelection(context: Context, token: String) =
    SystemMoveDraft.load(context, token)
