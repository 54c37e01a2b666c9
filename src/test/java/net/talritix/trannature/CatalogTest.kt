package net.talritix.trannature

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import catalog.CatalogServer
import java.nio.file.Path
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Greenleaf Videos tab against the catalog stand-in in stubs/, which catalog.example reaches through pom.xml's argLine. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private fun openCatalogTab() = Robolectric.buildActivity(VideoLibraryActivity::class.java).setup().get().apply { tap("Greenleaf Videos") }

    @Test
    fun catalogIsFetchedShownPlayedAndCached() {
        val server = CatalogServer.start(443, Path.of("stubs/catalog/files"), Path.of("target/catalog.p12"))
        try {
            val gallery = openCatalogTab()
            waitUntil { "4 Greenleaf nature videos" in gallery.texts() }
            assertTrue(gallery.texts().containsAll(listOf("Forest Canopy at Dawn", "Coral Reef Shallows", "Alpine Meadow in Bloom", "Desert Night Sky")))
            waitUntil { gallery.root().all().any { ((it as? ImageView)?.drawable as? BitmapDrawable)?.bitmap?.width == 64 } }
            (gallery.view("Coral Reef Shallows").parent as View).performClick()
            val started = shadowOf(gallery).nextStartedActivity
            assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
            assertEquals("https://catalog.example/nature/videos/coral-reef.mp4", started.getStringExtra("video_uri"))
            assertEquals(1, started.getIntExtra("video_index", -1))
            assertEquals(4, JSONArray(started.getStringExtra("video_playlist")).length())
        } finally {
            server.stop(0)
        }
        val offline = openCatalogTab()
        offline.view("4 Greenleaf nature videos")
        waitUntil { "Showing the last available catalog. Internet is needed to stream videos." in offline.texts() }
    }

    @Test
    fun withoutTheServerOrACacheTheTabSaysSo() {
        val gallery = openCatalogTab()
        waitUntil { "Greenleaf Videos are not available yet. Connect to the internet and try again later." in gallery.texts() }
    }
}
