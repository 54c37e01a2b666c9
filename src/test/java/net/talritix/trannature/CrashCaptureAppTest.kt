package net.talritix.trannature

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashCaptureAppTest {
    private val saved = Thread.getDefaultUncaughtExceptionHandler()
    private val app = RuntimeEnvironment.getApplication() as CrashCaptureApp
    private val reports = File(app.filesDir, "tramgen_crashes")
    private var handed: Throwable? = null

    @After
    fun restore() = Thread.setDefaultUncaughtExceptionHandler(saved)

    private fun crash(): Throwable {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed = e }
        app.onCreate()
        return IllegalStateException("boom").also { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), it) }
    }

    @Test
    fun anUncaughtExceptionLeavesAReportThenReachesTheEarlierHandler() {
        val boom = crash()
        val written = reports.listFiles()!!.single()
        assertTrue(written.readText().contains("java.lang.IllegalStateException: boom"))
        assertSame(boom, handed)
    }

    @Test
    fun onlyTheHundredNewestReportsStay() {
        reports.mkdirs()
        val old = (1..105).map { i -> File(reports, "old_$i.txt").apply { writeText("old"); setLastModified(System.currentTimeMillis() - i * 60_000L) } }
        crash()
        val left = reports.listFiles()!!.map { it.name }.toSet()
        assertEquals(100, left.size)
        assertEquals(old.take(99).map { it.name }.toSet(), left.filter { it.startsWith("old_") }.toSet())
    }
}
