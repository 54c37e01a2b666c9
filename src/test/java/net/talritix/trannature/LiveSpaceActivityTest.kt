package net.talritix.trannature

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveSpaceActivityTest {
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun onlySenStaysInTheViewAndOtherHttpsLinksOpenTheBrowser() {
        val live = Robolectric.buildActivity(LiveSpaceActivity::class.java).setup().get()
        val web = live.root().all().filterIsInstance<WebView>().single()
        assertEquals("https://www.sen.com/", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, mainFrame("https://live.sen.com/")))
        assertNull(shadowOf(live).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(web, mainFrame("https://notsen.com/")))
        val browser = shadowOf(live).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://notsen.com/", browser.dataString)
        assertTrue(client.shouldOverrideUrlLoading(web, mainFrame("http://example.com/")))
        assertNull(shadowOf(live).nextStartedActivity)
        live.tap("Rotate")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.requestedOrientation)
        live.tap("‹")
        assertTrue(live.isFinishing)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backStepsBackInThePageThenLeaves() {
        val live = Robolectric.buildActivity(LiveSpaceActivity::class.java).setup().get()
        val web = live.root().all().filterIsInstance<WebView>().single()
        shadowOf(web).pushEntryToHistory("https://www.sen.com/")
        shadowOf(web).pushEntryToHistory("https://www.sen.com/live")
        live.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(live.isFinishing)
        live.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(live.isFinishing)
    }
}
