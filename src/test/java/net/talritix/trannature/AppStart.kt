package net.talritix.trannature

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start command (see README): Robolectric stands in for the phone, launches the
 * manifest's launcher activity and this prints what the screen shows. Not one of the tests that
 * `mvn test` runs, since its name doesn't end in Test.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() = println(launch().texts().filter { it.isNotBlank() }.joinToString("\n", "--- TranNature ---\n"))
}
