package app.obvoto.shared.screens

/**
 * Pure-data projection of one operation history entry, generic over
 * the event type [T] so callers can keep their own event classes.
 */
data class OperationHistoryRecord<T>(
    /** Unique key of the entry. */
    val key: String,
    /** Day label the entry belongs to. */
    val day: String,
    /** Underlying domain event. */
    val event: T,
)
