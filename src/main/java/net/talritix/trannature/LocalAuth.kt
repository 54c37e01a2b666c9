/*
 * Stores local accounts in an SQLite database, checks passwords against PBKDF2-HMAC-SHA256
 * verifiers, and keeps an audit table of login events. Each account row holds a random salt, the
 * derived verifier (both as Base64 text), one of four roles and an active flag. addUser and
 * resetPassword write these through hash, and authenticate recomputes hash to compare. updateRole,
 * deleteUser and setActive read the target row first and use countAdmins to refuse any change that
 * would leave no active SysAdmin. Usernames match case-insensitively in every query because the
 * key column uses NOCASE collation.
 */
package net.talritix.trannature

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * The context is ignored, so every caller gets the same file name.
 */
fun authenticationDbName(context: Context): String =
    "trannature_auth.db"

class LocalAuth(context: Context) :
    SQLiteOpenHelper(context, authenticationDbName(context), null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // NOCASE on the primary key makes "Bob" and "bob" the same account, both for inserts and
        // for every username=? lookup.
        db.execSQL("CREATE TABLE auth_users (username TEXT PRIMARY KEY COLLATE NOCASE, salt TEXT NOT NULL, verifier TEXT NOT NULL, role TEXT NOT NULL, active INTEGER NOT NULL DEFAULT 1)")
        ensureHistory(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        ensureHistory(db)
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // The schema version stays at 1, so onUpgrade may never run. Creating the table on each
        // writable open ensures that any existing database file gains it.
        if (!db.isReadOnly) ensureHistory(db)
    }

    private fun ensureHistory(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS auth_login_history (id INTEGER PRIMARY KEY AUTOINCREMENT, event_time INTEGER NOT NULL, username TEXT NOT NULL, event TEXT NOT NULL, method TEXT NOT NULL, device TEXT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_auth_history_time ON auth_login_history(event_time DESC)")
    }

    // ---- login/session audit ----
    fun recordLoginEvent(username: String, event: String, method: String) {
        // Username is cut to 40 characters, the longest that addUser accepts, and the device label
        // is cut to 100. Event and method are stored as given.
        writableDatabase.insert("auth_login_history", null, ContentValues().apply {
            put("event_time", System.currentTimeMillis())
            put("username", username.take(40))
            put("event", event)
            put("method", method)
            put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(100))
        })
    }

    fun loginEvents(limit: Int = 250): List<LoginEvent> {
        val rows = mutableListOf<LoginEvent>()
        // Rows are returned newest first by id, at most limit of them, for example the 250 latest
        // by default.
        readableDatabase.rawQuery("SELECT id,event_time,username,event,method,device FROM auth_login_history ORDER BY id DESC LIMIT ?", arrayOf(limit.toString())).use {
            while (it.moveToNext()) rows += LoginEvent(it.getLong(0), it.getLong(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5))
        }
        return rows
    }
    data class LoginEvent(val id: Long, val time: Long, val username: String, val event: String, val method: String, val device: String)

    private fun hash(password: CharArray, salt: ByteArray): ByteArray {
        /**
         * The iteration count is 210000, and the 256-bit key length yields a 32-byte verifier.
         * clearPassword in finally wipes the spec's copy even if the factory throws.
         */
        val spec = PBEKeySpec(password, salt, 210000, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    fun hasUsers(): Boolean = readableDatabase.rawQuery("SELECT 1 FROM auth_users LIMIT 1", null).use { it.moveToFirst() }

    /**
     * Only active SysAdmin rows are counted; Admin rows are not. The guards in updateRole,
     * deleteUser and setActive rely on this count.
     */
    fun countAdmins(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM auth_users WHERE role='SysAdmin' AND active=1", null).use { it.moveToFirst(); it.getInt(0) }

    fun addUser(username: String, password: String, role: String): Boolean {
        // The username must be 3 to 40 letters, digits, underscores, dots or hyphens, and the
        // password must have at least 12 characters.
        if (!Regex("[A-Za-z0-9_.-]{3,40}").matches(username)) return false
        if (password.length < 12) return false
        if (role !in listOf("User", "Supervisor", "Admin", "SysAdmin")) return false
        val salt = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val verifier = hash(password.toCharArray(), salt)
        val values = ContentValues().apply {
            put("username", username)
            put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            put("verifier", Base64.encodeToString(verifier, Base64.NO_WRAP))
            put("role", role)
            put("active", 1)
        }
        // CONFLICT_IGNORE makes a duplicate username, including one that differs only in case,
        // return -1, so the method returns false instead of throwing.
        return writableDatabase.insertWithOnConflict("auth_users", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    fun authenticate(username: String, password: String): String? {
        // A blank username or an empty password returns null without touching the database.
        if (username.isBlank() || password.isEmpty()) return null
        return readableDatabase.rawQuery("SELECT salt,verifier,role,active FROM auth_users WHERE username=?", arrayOf(username)).use {
            if (!it.moveToFirst()) return null
            val salt = Base64.decode(it.getString(0), Base64.NO_WRAP)
            val expected = Base64.decode(it.getString(1), Base64.NO_WRAP)
            val actual = hash(password.toCharArray(), salt)
            // The hash is computed before the active flag is checked, so an inactive account with
            // the right password still yields null. On success, the role string is returned.
            if (it.getInt(3) == 1 && MessageDigest.isEqual(expected, actual)) it.getString(2) else null
        }
    }

    // Stored verifier of an active user, or null.
    fun sessionProof(username: String): String? =
        readableDatabase.rawQuery("SELECT verifier FROM auth_users WHERE username=? AND active=1", arrayOf(username)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    /**
     * Returns null for unknown or inactive users, so callers can treat a deactivation as a lost
     * role.
     */
    fun currentRole(username: String): String? =
        readableDatabase.rawQuery("SELECT role FROM auth_users WHERE username=? AND active=1", arrayOf(username)).use {
            if (it.moveToFirst()) it.getString(0) else null
        }

    fun users(): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        readableDatabase.rawQuery("SELECT username,role FROM auth_users ORDER BY username", null).use {
            while (it.moveToNext()) out += it.getString(0) to it.getString(1)
        }
        return out
    }

    fun updateRole(username: String, role: String): Boolean {
        if (role !in listOf("User", "Supervisor", "Admin", "SysAdmin")) return false
        // An unknown username returns false from the whole method inside the use block.
        val current = readableDatabase.rawQuery("SELECT role FROM auth_users WHERE username=?", arrayOf(username)).use { if (it.moveToFirst()) it.getString(0) else return false }
        // Only demoting a SysAdmin is guarded. With a single active SysAdmin, updateRole(name,
        // "Admin") is refused because the count is 1.
        if (current == "SysAdmin" && role != "SysAdmin" && countAdmins() <= 1) return false
        val values = ContentValues().apply { put("role", role) }
        return writableDatabase.update("auth_users", values, "username=?", arrayOf(username)) > 0
    }

    fun deleteUser(username: String): Boolean {
        val user = readableDatabase.rawQuery("SELECT role,active FROM auth_users WHERE username=?", arrayOf(username)).use {
            if (!it.moveToFirst()) return false; it.getString(0) to it.getInt(1)
        }
        // An inactive SysAdmin is not counted, so deleting one is never blocked.
        if (user.first == "SysAdmin" && user.second == 1 && countAdmins() <= 1) return false
        return writableDatabase.delete("auth_users", "username=?", arrayOf(username)) > 0
    }

    fun setActive(username: String, active: Boolean): Boolean {
        val user = readableDatabase.rawQuery("SELECT role,active FROM auth_users WHERE username=?", arrayOf(username)).use {
            if (!it.moveToFirst()) return false; it.getString(0) to it.getInt(1)
        }
        // Reactivating is always allowed. Deactivating is refused only when the target is the last
        // active SysAdmin.
        if (!active && user.first == "SysAdmin" && user.second == 1 && countAdmins() <= 1) return false
        val values = ContentValues().apply { put("active", if (active) 1 else 0) }
        return writableDatabase.update("auth_users", values, "username=?", arrayOf(username)) > 0
    }

    fun resetPassword(username: String, password: String): Boolean {
        if (password.length < 12) return false
        // Each reset draws a fresh 24-byte salt. The method returns false when the password is
        // shorter than 12 characters or no row matches the username.
        val salt = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val values = ContentValues().apply {
            put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            put("verifier", Base64.encodeToString(hash(password.toCharArray(), salt), Base64.NO_WRAP))
        }
        return writableDatabase.update("auth_users", values, "username=?", arrayOf(username)) > 0
    }
}
