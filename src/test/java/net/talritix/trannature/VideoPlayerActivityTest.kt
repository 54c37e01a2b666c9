/*
 * Robolectric tests of VideoPlayerActivity's previous and next buttons. start() always passes
 * b.mp4 titled Bee as the current video, together with the given playlist string and index.
 * playing() reads the URI set on the screen's one VideoView, so each check compares the playing
 * URI and the shown title.
 */
package net.talritix.trannature

import android.content.Intent
import android.widget.VideoView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {
    private fun start(playlist: String?, index: Int): VideoPlayerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java)
            .putExtra("video_uri", "https://catalog.example/b.mp4").putExtra("video_title", "Bee")
            .putExtra("video_playlist", playlist).putExtra("video_index", index)
        return Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
    }

    /**
     * single() throws unless the screen holds exactly one VideoView.
     */
    private fun VideoPlayerActivity.playing() = shadowOf(root().all().filterIsInstance<VideoView>().single()).videoURIString

    @Test
    fun previousAndNextMoveThroughThePlaylistAndStopAtItsEnds() {
        val list = JSONArray()
        listOf("a" to "Ant", "b" to "Bee", "c" to "Cicada").forEach { list.put(JSONObject().put("uri", "https://catalog.example/${it.first}.mp4").put("title", it.second)) }
        // Index 1 matches Bee, the video passed as current.
        val player = start(list.toString(), 1)
        assertEquals("https://catalog.example/b.mp4", player.playing())
        player.view("Bee")
        player.tap("Next  ⏭")
        assertEquals("https://catalog.example/c.mp4", player.playing())
        player.tap("Next  ⏭")
        // Next on the last item, Cicada, keeps it playing rather than wrapping to Ant.
        assertEquals("https://catalog.example/c.mp4", player.playing())
        player.view("Cicada")
        player.tap("⏮  Previous")
        assertEquals("https://catalog.example/b.mp4", player.playing())
        player.view("Bee")
    }

    @Test
    fun aMalformedPlaylistLeavesTheGivenVideoAlone() {
        // With a playlist that is not JSON, both buttons leave the given video playing.
        val player = start("not json", 1)
        player.tap("Next  ⏭")
        player.tap("⏮  Previous")
        assertEquals("https://catalog.example/b.mp4", player.playing())
        player.view("Bee")
    }
}
