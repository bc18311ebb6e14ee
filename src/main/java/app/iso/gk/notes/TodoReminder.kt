package app.iso.gk.notes

/** A reminder for one note of a profile, due at [due] (epoch millis). */
data class TodoReminder(val profile: String, val note: String, val due: Long)
