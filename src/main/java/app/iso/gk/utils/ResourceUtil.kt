/*
 * Copies a raw resource into a file, deleting any existing file first and streaming 1 KB at a
 * time.
 */
package app.iso.gk.utils

import android.content.res.Resources
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ResourceUtil {
    fun rawToFile(resId: Int, resources: Resources, file: File) {
        val inputStream = resources.openRawResource(resId)
        if (file.exists()) file.delete()
        val outputStream = try {
            FileOutputStream(file)
        } catch (e: IOException) {
            // The resource stream is already open, so it is closed before the failure propagates.
            inputStream.close()
            throw e
        }
        try {
            val buffer = ByteArray(1024)
            var length: Int
            // Copying continues until read returns -1 at end of stream.
            while (inputStream.read(buffer).also { length = it } > 0) {
                outputStream.write(buffer, 0, length)
            }
        } finally {
            inputStream.close()
            outputStream.flush()
            outputStream.close()
        }
    }
}
