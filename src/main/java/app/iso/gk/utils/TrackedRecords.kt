package app.iso.gk.utils

import java.io.File
import org.json.JSONObject

/** Yields the file's records, reporting progress against the number of
 *  non-blank lines counted up front. */
internal fun trackedRecords(
    backup: SettingsBackup,
    file: File,
    stage: String
): Sequence<JSONObject> = sequence {
    var total = 0L
    // A first full pass counts non-blank lines so progress has a total, so the file is read twice.
    file.bufferedReader(Charsets.UTF_8).useLines { rows ->
        for (row in rows) if (row.isNotBlank()) total++
    }
    backup.report(stage, 0, total)
    var current = 0L
    for (row in backup.records(file)) {
        yield(row)
        current++
        backup.report(stage, current, total)
    }
}
