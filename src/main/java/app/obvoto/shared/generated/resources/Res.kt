@file:OptIn(InternalResourceApi::class)

package app.obvoto.shared.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

// What the Compose resources Gradle plugin generates for the shared module's two resources,
// written by hand. The files sit under this prefix in the app's assets (src/main/assets).
private const val MD: String = "composeResources/app.obvoto.shared.generated.resources/"

internal object Res {
    object drawable

    object string
}

internal val Res.drawable.ic_notification_off: DrawableResource by lazy {
    DrawableResource(
        "drawable:ic_notification_off",
        setOf(ResourceItem(setOf(), "${MD}drawable/ic_notification_off.xml", -1, -1)),
    )
}

// Offset and size select the entry's line in the .cvr file (type|key|Base64 of the UTF-8 text).
internal val Res.string.aria_reminders_open_settings: StringResource by lazy {
    StringResource(
        "string:aria_reminders_open_settings",
        "aria_reminders_open_settings",
        setOf(ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 0, 72)),
    )
}
