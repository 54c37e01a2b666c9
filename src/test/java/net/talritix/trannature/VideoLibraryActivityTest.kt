package net.talritix.trannature

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoLibraryActivityTest {
    @Test
    fun galleryStartsEmptyUnderTheManifestsApplication() {
        assertTrue(RuntimeEnvironment.getApplication() is CrashCaptureApp)
        assertEquals("TranNature", RuntimeEnvironment.getApplication().getString(R.string.app_name))
        val gallery = Robolectric.buildActivity(VideoLibraryActivity::class.java).setup().get()
        gallery.view("Nature Gallery")
        gallery.view("No videos yet. Open Manage Videos to import videos.")
    }
}
