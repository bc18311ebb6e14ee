/*
 * Executor that posts each task to the main looper through a new Handler.
 */
package app.iso.gk.widgets

import android.content.Context
import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor

internal fun Context.mainExecutorCompat(): Executor = Executor {
    Handler(Looper.getMainLooper()).post(it)
}
