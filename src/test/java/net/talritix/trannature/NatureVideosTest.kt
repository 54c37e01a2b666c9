package net.talritix.trannature

import android.content.DialogInterface
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NatureVideosTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun recordsAreAddedEditedDeletedAndAudited() {
        LocalAuth(app).use { it.addUser("keeper", "keeper password", "User") }
        val main = signIn("keeper", "keeper password")
        main.tap("Nature Videos")
        main.tap("Add")
        main.type("VideoTitle", "Otters"); main.type("Category", "Rivers"); main.tap("Save")
        main.tap("Add")
        main.type("VideoTitle", "Eagles"); main.type("Category", "Skies"); main.type("FileSizeMB", "12.5"); main.tap("Save")
        main.tap("Otters\nRivers")
        main.type("Category", "Coasts"); main.tap("Save")
        main.tap("Eagles\nSkies")
        main.tap("Delete")
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        main.view("Otters\nCoasts")
        assertFalse(main.texts().contains("Eagles\nSkies"))

        main.tap("Add")
        main.type("Category", "Untitled"); main.tap("Save")
        main.view("VideoTitle is required.")
        main.type("VideoTitle", "Bees"); main.type("FileSizeMB", "big"); main.tap("Save")
        main.view("FileSizeMB must be a number.")
        main.tap("‹")
        assertEquals(1, AppDb(app).use { it.rows("NatureVideos") }.size)

        main.tap("‹")
        main.tap("Audit Log")
        val entries = main.texts().filter { " NatureVideos #" in it }.map { it.lines() }
        assertEquals(listOf("Delete NatureVideos #2", "Update NatureVideos #1", "Insert NatureVideos #2", "Insert NatureVideos #1"), entries.map { it[1] })
        assertEquals("""{"Category":{"old":"Rivers","new":"Coasts"}}""", entries[1][2])
        val removed = JSONObject(entries[0][2])
        assertEquals("Eagles", removed.getString("VideoTitle"))
        assertEquals(12.5, removed.getDouble("FileSizeMB"), 0.0)
        assertEquals(JSONObject.NULL, removed.get("Description"))
        assertTrue(entries[0][0].endsWith("keeper"))
    }

    @Test
    fun openingFollowsRenamesByStableIdsAndAddsMissingColumns() {
        val file = app.getDatabasePath("tramgen.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE _tramgen_schema_ids (kind TEXT NOT NULL, object_id INTEGER NOT NULL, parent_id INTEGER NOT NULL, physical_name TEXT NOT NULL, declared_type TEXT NOT NULL DEFAULT '', PRIMARY KEY(kind, object_id))")
            db.execSQL("INSERT INTO _tramgen_schema_ids VALUES ('table', 1006, 0, 'Clips', ''), ('column', 1025, 1006, 'Title', 'TEXT')")
            db.execSQL("CREATE TABLE Clips (id INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT)")
            db.execSQL("INSERT INTO Clips (Title) VALUES ('Old footage')")
            db.version = 1
        }
        val db = AppDb(app)
        val rows = db.rows("NatureVideos")
        assertEquals(listOf(mapOf("id" to "1", "VideoTitle" to "Old footage", "Description" to null, "Category" to null, "VideoFile" to null, "VideoSource" to null, "DateAdded" to null, "FileSizeMB" to null)), rows)
        db.readableDatabase.rawQuery("SELECT name FROM sqlite_master WHERE name='Clips'", null).use { assertFalse(it.moveToFirst()) }
        db.close()
    }
}
