/*
 * Converts throwables into AppError values holding a source tag, a message and the class name,
 * optionally logging them, and builds a coroutine exception handler that passes uncaught
 * exceptions to a callback.
 */
package app.iso.gk.utils

import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler

data class AppError(val source: String, val message: String, val type: String)

/**
 * A throwable with no message falls back to its simple class name, so the message is never null.
 */
fun Throwable.toAppError(source: String) = AppError(source, message ?: javaClass.simpleName, javaClass.name)

fun Throwable.toLoggedAppError(source: String): AppError {
    return toAppError(source).also { Log.e("AppError", "${it.source}: ${it.message}", this) }
}

fun appErrorHandler(source: String, onError: (AppError) -> Unit): CoroutineExceptionHandler =
    CoroutineExceptionHandler { _, exception -> onError(exception.toLoggedAppError(source)) }
