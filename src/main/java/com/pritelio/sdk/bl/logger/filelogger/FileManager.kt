/*
 * Reads and packs the log files kept in the directory that Logger.getFilesDir returns. getLogText
 * joins every .log file into one string, line by line, in the reverse of the order listFiles
 * gives. zipLogs first deletes old .zip archives, then writes all .log files into one archive
 * through the private zip helper. Both return null when the directory cannot be listed.
 */
package com.pritelio.sdk.bl.logger.filelogger

import android.content.Context
import com.pritelio.sdk.bl.logger.Logger
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Paths
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FileManager {

    fun getLogText(context: Context): String? {
        return try {
            // The elvis return leaves the whole function with null when listing fails; a read
            // error instead falls to the catch and yields an empty string.
            val reverseList = Logger.getFilesDir(context).listFiles()
                ?.filter { file ->
                    file.absolutePath.endsWith(".log")
                }?.reversed() ?: return null
            val stringBuilder = StringBuilder()
            reverseList.forEach { file ->
                val reader = Files.newBufferedReader(
                    Paths.get(file.absolutePath),
                    StandardCharsets.UTF_8)
                reader.use {
                    var line: String? = null
                    // readLine strips each line terminator and one newline is appended back, so
                    // CRLF lines come out ending in a bare newline.
                    while (it.readLine().also { line = it } != null) {
                        stringBuilder.append(line)
                        stringBuilder.append('\n')
                    }
                }
            }

            stringBuilder.toString()
        } catch (ex: Throwable) {
            Logger.e(ex, "Failed to read logs")
            ""
        }
    }

    private fun zip(files: List<String>, zipFileName: String) {
        val dest = FileOutputStream(zipFileName)
        val out = ZipOutputStream(BufferedOutputStream(dest))
        try {
            val data = ByteArray(BUFFER)

            for (i in files.indices) {
                val fi = FileInputStream(files[i])
                val origin = BufferedInputStream(fi, BUFFER)

                // The entry name is the text after the last slash, so /data/logs/app.log is stored
                // as app.log.
                val entry = ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1))
                out.putNextEntry(entry)
                var count: Int
                while (true) {
                    count = origin.read(data, 0, BUFFER)
                    if (count == -1) {
                        break
                    }
                    out.write(data, 0, count)
                }

                fi.close()
                origin.close()
                out.closeEntry()
            }
        } catch (e: Exception) {
            // ignore
        } finally {
            // Closing in finally writes the archive's end records, so entries finished before an
            // error stay readable.
            try {
                out.flush()
                out.close()
            } catch (e: Exception) {
                // ignore
            }
        }
    }


    fun zipLogs(context: Context): File? {
        context.deleteFile(ZIPPED_LOGS)

        val filesDir = Logger.getFilesDir(context)
        val filesList = filesDir.listFiles()?.apply {
            // Old archives are deleted while the listing still holds them, but the .log filter
            // below drops them anyway.
            forEach { if (it.name.endsWith(".zip")) it.delete() }

        }?.map{ it.absolutePath }?.filter { it.endsWith(".log") } ?: return null

        val zipFile = File(filesDir, ZIPPED_LOGS)
        zipFile.createNewFile()
        zip(filesList, zipFile.absolutePath)
        // A zero-length file means nothing was written, so callers get null rather than an empty
        // archive.
        return if (zipFile.length() > 0) zipFile else null
    }

    companion object {
        /**
         * Each file is copied through a buffer of this many bytes, 1048576, which is also the
         * input stream's buffer size.
         */
        private const val BUFFER = 1048576       // 1 MB
        private const val ZIPPED_LOGS = "ZippedLogs.zip"
    }
}
