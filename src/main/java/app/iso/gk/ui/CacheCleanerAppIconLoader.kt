package app.iso.gk.ui

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

import app.iso.gk.R

/** Loads an app's icon as a bitmap, falling back to the cache icon. */
internal fun CacheCleanerActivity.loadAppIcon(packageName: String): ImageBitmap? =
    (runCatching { applicationContext.packageManager.getApplicationIcon(packageName) }
        .getOrNull() ?: AppCompatResources.getDrawable(this, R.drawable.ic_cache))
        ?.toBitmap(width = dp(40), height = dp(40))
        ?.asImageBitmap()
