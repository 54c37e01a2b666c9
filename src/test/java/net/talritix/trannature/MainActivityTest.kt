package net.talritix.trannature

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val auth = LocalAuth(RuntimeEnvironment.getApplication())

    @Test
    fun firstAdministratorSignInSignOutAndSession() {
        val main = launch()
        assertTrue(main.texts().contains("No users yet: create the first administrator (SysAdmin)."))
        main.type("Username", "root")
        main.type("Password", "short")
        main.tap("Create administrator")
        assertFalse(auth.hasUsers())
        main.view("A username takes 3 to 40 letters, digits, _ . or -; a password at least 12 characters.")
        main.type("Password", "long enough password")
        main.tap("Create administrator")
        main.view("Signed in as root (SysAdmin)")

        main.tap("Sign out")
        main.type("Username", "root")
        main.type("Password", "wrong password!")
        main.tap("Sign in")
        main.view("Wrong username or password.")
        assertEquals("", main.root().all().filterIsInstance<android.widget.EditText>()[1].text.toString())
        main.type("Password", "long enough password")
        main.tap("Sign in")
        main.view("Signed in as root (SysAdmin)")
        assertEquals(listOf("Login", "Failed", "Logout", "Login"), auth.loginEvents().map { it.event })

        val restarted = launch()
        restarted.view("Signed in as root (SysAdmin)")
        restarted.tap("Manage Videos")
        val started = shadowOf(restarted).nextStartedActivity
        assertEquals(VideoLibraryActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("manage_videos", false))
    }
}
