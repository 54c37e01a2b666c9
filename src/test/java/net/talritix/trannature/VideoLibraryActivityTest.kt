package net.talritix.trannature

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Stands in for Android's documents provider: each document's size is in this map, by its name. */
class DocumentsStandIn : ContentProvider() {
    override fun onCreate() = true
    /**
     * Returns one row. The SIZE column gets the mapped size, or null for an unknown name, and
     * every other requested column gets the file name from the URI's last segment. Callers must
     * pass a projection.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(projection).apply {
            addRow(projection!!.map { if (it == OpenableColumns.SIZE) sizes[uri.lastPathSegment] else uri.lastPathSegment })
        }
    override fun getType(uri: Uri) = "video/mp4"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * River is 150 × 1,048,576 bytes, shown as 150.0 MB; falls is 50 MiB; glacier is 1 GiB
         * plus one byte, just over the import limit.
         */
        val sizes = mapOf("river.mp4" to 157_286_400L, "falls.final.mp4" to 52_428_800L, "glacier.mp4" to 1_073_741_825L)
        fun uri(name: String): Uri = Uri.parse("content://test.documents/document/$name")
    }
}

@RunWith(RobolectricTestRunner::class)
class VideoLibraryActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    init {
        // Registered in init so each test instance has the authority before any activity queries
        // it.
        Robolectric.setupContentProvider(DocumentsStandIn::class.java, "test.documents")
    }

    private fun imported(vararg names: String) {
        val list = JSONArray()
        names.forEach { list.put(JSONObject().put("uri", DocumentsStandIn.uri(it).toString()).put("title", it)) }
        // commit() writes synchronously, so the activity built next reads this list.
        app.getSharedPreferences("VideoLibraryActivity", Activity.MODE_PRIVATE).edit().putString("personal_videos", list.toString()).commit()
    }

    private fun manage() = Robolectric.buildActivity(VideoLibraryActivity::class.java, Intent(app, VideoLibraryActivity::class.java).putExtra("manage_videos", true)).setup()

    @Test
    fun galleryStartsEmptyUnderTheManifestsApplication() {
        assertTrue(RuntimeEnvironment.getApplication() is CrashCaptureApp)
        assertEquals("TranNature", RuntimeEnvironment.getApplication().getString(R.string.app_name))
        val gallery = Robolectric.buildActivity(VideoLibraryActivity::class.java).setup().get()
        gallery.view("Nature Gallery")
        gallery.view("No videos yet. Open Manage Videos to import videos.")
    }

    @Test
    fun importSkipsDuplicatesAndOversizedVideosKeepsTheListAndRemovesAfterConfirming() {
        imported("falls.final.mp4")
        val controller = manage()
        val screen = controller.get()
        screen.tap("+  Import Videos  (Max 1 GB each)")
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        val picked = ClipData.newRawUri("", DocumentsStandIn.uri("river.mp4")).apply {
            addItem(ClipData.Item(DocumentsStandIn.uri("falls.final.mp4")))
            addItem(ClipData.Item(DocumentsStandIn.uri("glacier.mp4")))
        }
        // Of the three picks, falls is already stored and glacier is over 1 GB, so only river is
        // imported, as the dialog's counts show.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        idle()
        assertEquals("Imported 1 of 3 selected video(s).\nAlready imported: 1\nOver 1 GB: 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertTrue(screen.texts().any { it.startsWith("Available phone storage: ") })

        // Recreating reads the list back from preferences, so falls plus the imported river make
        // two.
        val again = controller.recreate().get()
        again.view("2 videos")
        again.view("river")
        // Index 1 picks the second row's Delete button, which belongs to river because the import
        // put it after falls.
        again.root().all().filter { it is TextView && it.text == "Delete" }[1].performClick()
        idle()
        pressDialog(DialogInterface.BUTTON_POSITIVE)
        again.view("1 video")
        assertFalse(again.texts().contains("river"))
        assertEquals(1, JSONArray(app.getSharedPreferences("VideoLibraryActivity", Activity.MODE_PRIVATE).getString("personal_videos", null)).length())
    }

    @Test
    fun myVideosShowDurationAndSizeAndPlayTheListFromTheTappedVideo() {
        imported("falls.final.mp4", "river.mp4")
        // 125000 ms is 125 s, shown as 2:05; only river gets a duration.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, DocumentsStandIn.uri("river.mp4")), MediaMetadataRetriever.METADATA_KEY_DURATION, "125000")
        val gallery = Robolectric.buildActivity(VideoLibraryActivity::class.java).setup().get()
        gallery.view("2 videos")
        gallery.view("falls.final")
        // Polled rather than asserted at once, since this line may be filled in only after the
        // gallery first shows.
        waitUntil { "2:05  •  150.0 MB" in gallery.texts() }
        gallery.tap("river")
        val started = shadowOf(gallery).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        assertEquals(DocumentsStandIn.uri("river.mp4").toString(), started.getStringExtra("video_uri"))
        // River is second in the seeded list, so the player gets index 1 along with the whole
        // two-item list.
        assertEquals(1, started.getIntExtra("video_index", -1))
        assertEquals(2, JSONArray(started.getStringExtra("video_playlist")).length())
    }
}
