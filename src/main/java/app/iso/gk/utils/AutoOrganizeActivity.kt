package app.iso.gk.utils

import android.content.Context
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.ConcurrentHashMap

// Process-wide auto-organize progress, keyed by id. Every update posts a new
// timestamp to [changes] so observers can refresh.
object AutoOrganizeActivity {
    data class Progress(
        val found: Int = 0,
        val moved: Int = 0,
        val waiting: Int = 0,
        val failed: Int = 0,
        val skipped: Int = 0,
        val phase: String = "Checking filenames…",
        val active: Boolean = true,
        val waitReason: String = "",
        val error: String = "",
        val currentFile: String = "",
        val destination: String = ""
    )

    private val progress = ConcurrentHashMap<String, Progress>()
    val changes = MutableLiveData(0L)
    @Volatile
    var running = false
        private set
    fun progress(id: String): Progress? = progress[id]
    fun progress(id: String, value: Progress) {
        progress[id] = value
        changes.postValue(System.nanoTime())
    }
    fun forget(id: String) { progress.remove(id) }
    fun running(value: Boolean) { running = value; changes.postValue(System.nanoTime()) }
    fun summary(): Progress {
        val active = progress.values.filter { it.active }
        return Progress(
            found = active.sumOf { it.found },
            moved = active.sumOf { it.moved },
            waiting = active.sumOf { it.waiting },
            failed = active.sumOf { it.failed },
            skipped = active.sumOf { it.skipped },
            phase = active.firstOrNull()?.phase ?: "Organizing",
            active = running,
            currentFile = active.firstOrNull { it.currentFile.isNotBlank() }?.currentFile ?: "",
            destination = active.firstOrNull { it.currentFile.isNotBlank() }?.destination ?: ""
        )
    }

    fun unread(context: Context): Boolean =
        context.getSharedPreferences("auto_organize", Context.MODE_PRIVATE)
            .getBoolean("unread_activity", false)
    fun unread(context: Context, value: Boolean) {
        context.getSharedPreferences("auto_organize", Context.MODE_PRIVATE)
            .edit().putBoolean("unread_activity", value).apply()
        changes.postValue(System.nanoTime())
    }
}
