/*
 * Installs a process-wide handler for uncaught exceptions that writes a text report to
 * tramgen_crashes under the app's files directory. Each report holds the time, package, device,
 * Android release and up to 60,000 characters of stack trace. Only the 100 newest files are kept,
 * then the exception goes to the previous handler, or the process ends.
 */
package net.talritix.trannature

import android.app.Application
import android.os.Build
import android.os.Process
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

class CrashCaptureApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val writer = StringWriter()
                throwable.printStackTrace(PrintWriter(writer))
                val report = "Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}\nApp: ${packageName}\nDevice: ${Build.MANUFACTURER} ${Build.MODEL}\nAndroid: ${Build.VERSION.RELEASE}\n\n${writer.toString().take(60_000)}"
                val dir = File(filesDir, "tramgen_crashes").apply { mkdirs() }
                File(dir, "crash_${System.currentTimeMillis()}_${thread.id}.txt").writeText(report)
                // Keep only the 100 newest reports
                dir.listFiles()?.sortedByDescending { it.lastModified() }?.drop(100)?.forEach { it.delete() }
            }
            // With no earlier handler the process is killed, and exitProcess(10) follows if that
            // returns.
            previous?.uncaughtException(thread, throwable) ?: run {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }
}
