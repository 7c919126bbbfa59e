/*
 * Writes timestamped log lines to one file per day in a logs folder under the app cache, and can
 * share, zip, upload or clear that folder. The constructor creates the folder, opens today's file
 * for appending through a FileWriter, BufferedWriter and PrintWriter chain, and prunes old files.
 * Output is buffered, so each method that hands the files to outside code calls
 * flushCurrentLogFile first. The open file stays the same until clearLogs reopens the writers,
 * even after the date in its name has passed.
 */
package com.velsavan.core.logger

import android.app.Application
import android.content.Context
import com.velsavan.core.LogUploader
import com.velsavan.core.ui.listview.BasicInfoItem
import com.velsavan.core.ui.listview.ButtonItem
import com.velsavan.core.ui.listview.ListItem
import com.velsavan.core.util.DateUtil
import com.velsavan.core.util.DeviceTool
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FileLogger(val app: Application): Logger {

    lateinit var fileWriter: FileWriter
    lateinit var bw: BufferedWriter
    lateinit var pw: PrintWriter
    // The file that pw writes to, named by the date it was opened on.
    lateinit var openLogFile: File
    val file_num_limit = 7
    val logsDir = File(app.cacheDir, "logs")
    /**
     * The timestamp is followed directly by the level tag, with no separator between them.
     */
    val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    init {
        app.cacheDir.isDirectory
        if (!logsDir.exists()) {
            val isSuccess = logsDir.mkdir()
            if (!isSuccess) {
                throw RuntimeException("unable to create log dir for log files.")
            }
        }
        // Opened before pruning, so today's file exists and is normally among the newest files
        // kept.
        setupFileWriter(true)
        // keep only the newest log files
        val files = logsDir.listFiles()
        if (files != null && files.size > file_num_limit) {
            // Newest first: with 10 files, indices 7 to 9, the three oldest, are deleted.
            // Directories among them are skipped but still count toward the seven.
            val sortedList = files.sortedByDescending { it.lastModified() }
            val size = sortedList.size
            for (i in file_num_limit until size) {
                if (sortedList[i].isFile) {
                    sortedList[i].delete()
                }
            }
        }
    }

    fun clearFile(file: File) {
        // Flushes pending lines first, so they are erased along with the rest instead of landing
        // later in the emptied file.
        flushCurrentLogFile()
        val writer = PrintWriter(file)
        writer.print("")
        writer.close()
    }

    private fun setupFileWriter(isAppend: Boolean) {
        openLogFile = getCurrentLogFile()
        fileWriter = FileWriter(openLogFile, isAppend)
        bw = BufferedWriter(fileWriter)
        pw = PrintWriter(bw)
    }

    private fun getCurrentLogFile(): File {
        // The name is built from the current date on every call. pw keeps writing to the file
        // opened in setupFileWriter, openLogFile.
        return File("${logsDir.absolutePath}/${DateUtil.getYMDbyDate(Date())}.log")
    }

    override fun e(tag: String, message: String) {
        printLog("[ERROR][$tag]$message")
    }

    override fun w(tag: String, message: String) {
        printLog("[WARN][$tag]$message")
    }

    override fun i(tag: String, message: String) {
        printLog("[INFO][$tag]$message")
    }

    override fun d(tag: String, message: String) {
        printLog("[DEBUG][$tag]$message")
    }

    override fun v(tag: String, message: String) {
        printLog("[VERBOSE][$tag]$message")
    }

    fun printLog(line: String) {
        try {
            pw.println(formatter.format(Date()) + line)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun flushCurrentLogFile() {
        pw.flush()
        bw.flush()
        fileWriter.flush()
    }

    override fun shareLog(context: Context) {
        flushCurrentLogFile()
        DeviceTool.shareDirAsZipFile(logsDir, context)
    }

    override fun exportLogFile(): File? {
        flushCurrentLogFile()
        return DeviceTool.packDirToZipFile(logsDir)
    }

    override fun uploadLog(logUploader: LogUploader, userId: String): Boolean {
        flushCurrentLogFile()
        val sizeOfFile = DeviceTool.getSizeOfFile(logsDir)
        // The threshold is 50 * 1024 = 51200 bytes of total log size. Below it nothing is sent and
        // false is returned.
        if (sizeOfFile < 50 * 1024) {
            e("uploadLog","skip upload log due to the size of all logs is too small: " + sizeOfFile)
            return false
        }
        val zippedFile = DeviceTool.packDirToZipFile(logsDir)
        // Returns true as soon as the upload is started. Logs are cleared only if the listener
        // later reports success, and they are kept on failure.
        logUploader.uploadLog(userId, zippedFile, object: LogUploader.CompleteListener {
            override fun onComplete(isSuccess: Boolean) {
                if (isSuccess) {
                    clearLogs()
                }
            }
        })
        return true
    }

    fun clearLogs() {
        // Listing order is unsorted, and the loop stops at the first entry that is not a file, so
        // files listed after it are left in place.
        val files = logsDir.listFiles()
        if (files != null) {
            for (file in files) {
                if (file.isFile) {
                    var result: Boolean
                    // The open file is emptied instead of deleted, because pw still writes to it;
                    // then the writer is closed and today's file opened.
                    if (file == openLogFile) {
                        clearFile(file)
                        pw.close()
                        setupFileWriter(true)
                        result = true
                        i("FL", "clear current log file by rewriting it.")
                    } else {
                        result = file.delete()
                    }
                    i("FL", "delete file " + file.absolutePath + " result: " + result)
                } else {
                    break
                }
            }
        }
    }

    override fun getDebugItems(): List<ListItem> {
        // A folder that cannot be listed yields an empty menu, without the Share All button.
        val files = logsDir.listFiles() ?: return emptyList()
        val items: MutableList<ListItem> = ArrayList()
        for (file in files) {
            // Each file gets a size row and a Share button. The size is read when the menu is
            // built.
            items.add(BasicInfoItem(file.name, file.length().toString() + " Bytes", BasicInfoItem.BasicInfoStyle.SubTitle))
            items.add(ButtonItem("Share") {
                // The file is compared against today's name, not openLogFile, so the flush only
                // happens when the file carries today's date.
                if (file == getCurrentLogFile()) {
                    flushCurrentLogFile()
                }
                DeviceTool.shareFile(file, it.context)
            })
        }
        items.add(ButtonItem("Share All") { shareLog(it.context) })
        return items
    }

    /**
     * Always true, so in a ComposedLogger this logger ends the exportLogFile search when it is
     * reached.
     */
    override fun canExportLogFile(): Boolean {
        return true
    }
}
