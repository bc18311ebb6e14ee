package app.iso.gk.billing

import android.app.Application
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

/** The signed-in licence account (the server's sign-in reply), kept out of backups. */
internal class ProAccountStore(application: Application) {
    private val file = AtomicFile(File(application.noBackupFilesDir, "pro-account.json"))

    /** Null when no account is stored or the file can't be read. */
    fun read(): JSONObject? = runCatching { JSONObject(String(file.readFully(), Charsets.UTF_8)) }.getOrNull()

    fun write(account: JSONObject) {
        val out = file.startWrite()
        try {
            out.write(account.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (error: Exception) {
            file.failWrite(out)
            throw error
        }
    }

    fun clear() = file.delete()
}
