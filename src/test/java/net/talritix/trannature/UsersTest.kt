/*
 * Robolectric tests drive the sign-in and user screens against a LocalAuth built on the test
 * application. They seed accounts directly through auth, then check both screen text and auth's
 * state. They cover a SysAdmin managing another user, the refusals that keep the last active
 * SysAdmin, the order of the sign-in history, and a deactivated user losing a stored session.
 */
package net.talritix.trannature

import android.content.DialogInterface
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UsersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val auth = LocalAuth(app)
    private val lastAdmin = "Refused: the last active SysAdmin stays."

    @Test
    fun sysAdminManagesUsersAndReadsTheSignInHistory() {
        auth.addUser("root", "root password 1", "SysAdmin")
        val main = signIn("root", "root password 1")
        main.tap("Users")
        main.type("New username", "ranger"); main.type("New password", "ranger password"); main.tap("Add user")
        // Picking item 0 and then item 1 must relabel the row as Supervisor; the same picks on
        // root, the last SysAdmin, are refused below.
        main.tap("ranger  •  User"); pickDialogItem(0); pickDialogItem(1)
        main.tap("ranger  •  Supervisor"); pickDialogItem(1)
        // Item 1 must stop the password from authenticating; ranger signs in later with the reset
        // password, so by then the account is active again.
        assertNull(auth.authenticate("ranger", "ranger password"))
        main.tap("ranger  •  Supervisor"); pickDialogItem(2)
        main.tap("ranger  •  Supervisor"); pickDialogItem(3)
        // The reset dialog must hold exactly one EditText, or single() throws.
        ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.all().filterIsInstance<EditText>().single().setText("fresh password 2")
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        main.type("New username", "ranger"); main.type("New password", "another password"); main.tap("Add user")
        // The new password has 16 characters, so this refusal comes from the taken username.
        main.view("Refused: the username is taken or not allowed (3 to 40 letters, digits, _ . or -), or the password has fewer than 12 characters.")

        main.tap("root  •  SysAdmin"); pickDialogItem(0); pickDialogItem(0)
        main.view(lastAdmin)
        main.tap("root  •  SysAdmin"); pickDialogItem(1)
        main.view(lastAdmin)
        main.tap("root  •  SysAdmin"); pickDialogItem(4); pressDialog(DialogInterface.BUTTON_POSITIVE)
        main.view(lastAdmin)
        // All three refusals leave both roles unchanged; users() lists name-to-role pairs, here
        // with ranger before root.
        assertEquals(listOf("ranger" to "Supervisor", "root" to "SysAdmin"), auth.users())

        main.tap("‹"); main.tap("Sign out")
        main.type("Username", "ranger"); main.type("Password", "ranger password"); main.tap("Sign in")
        main.view("Wrong username or password.")
        main.type("Password", "fresh password 2"); main.tap("Sign in")
        main.view("Signed in as ranger (Supervisor)")
        assertFalse(main.texts().contains("Users") || main.texts().contains("Sign-in History"))
        main.tap("Sign out")

        main.type("Username", "root"); main.type("Password", "root password 1"); main.tap("Sign in")
        main.tap("Sign-in History")
        val events = main.texts().filter { "  •  Password  •  " in it }.map { it.lines().let { l -> l[0].substringAfter("  •  ") + " " + l[1].substringBefore("  •  ") } }
        // Newest first: root's latest sign-in, then ranger's sign-out, sign-in and earlier failed
        // attempt with the replaced password, then root's first sign-out and sign-in.
        assertEquals(listOf("root Login", "ranger Logout", "ranger Login", "ranger Failed", "root Logout", "root Login"), events)
    }

    @Test
    fun aDeactivatedUserLosesTheStoredSession() {
        auth.addUser("ranger", "ranger password", "User")
        signIn("ranger", "ranger password").view("Signed in as ranger (User)")
        launch().view("Signed in as ranger (User)")
        auth.setActive("ranger", false)
        // The stored session survives a relaunch while ranger is active, but setActive(false)
        // sends the next launch back to the sign-in screen.
        launch().view("Sign in")
    }
}
