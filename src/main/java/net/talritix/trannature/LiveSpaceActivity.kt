package net.talritix.trannature

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowInsets
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Shows the live view from the space station streamed on sen.com, full-screen.
 *
 * Navigation: the WebView only follows https pages on sen.com and its subdomains;
 * any other main-frame link opens in the user's own browser instead.
 */
class LiveSpaceActivity : Activity() {

    private val streamPage = "https://www.sen.com/"
    private fun approvedPage(uri: Uri): Boolean {
        // A URI with no host, such as data: or about:, is never approved.
        val host = uri.host?.lowercase() ?: return false
        // The dot in ".sen.com" keeps look-alike hosts such as "notsen.com" out, and plain http on
        // sen.com is rejected as well.
        return uri.scheme.equals("https", ignoreCase = true) && (host == "sen.com" || host.endsWith(".sen.com"))
    }

    private lateinit var web: WebView
    private val headerColor = Color.rgb(17, 30, 42)

    private fun openExternal(uri: Uri) { // link outside sen.com → the user's own browser
        // Only https links leave the app; anything else is dropped silently, as is the case where
        // no browser can handle the link.
        if (uri.scheme.equals("https", ignoreCase = true)) try {
            startActivity(Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: ActivityNotFoundException) {}
    }

    /**
     * Adding 0.5 rounds to the nearest pixel, e.g. 54 at density 2.75 gives 148.5 + 0.5 = 149.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density + 0.5f).toInt()

    private fun btn(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = label; textSize = 19f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
        setPadding(14.dp(), 10.dp(), 14.dp(), 10.dp())
        isClickable = true; isFocusable = true; setOnClickListener { onClick() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Black status + nav bars; the root pads itself with the system bar insets.
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = 0

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK)
            setOnApplyWindowInsetsListener { v, insets ->
                val s = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    insets.getInsets(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()) else null
                if (s != null) v.setPadding(0, s.top, 0, s.bottom); insets
            }
        }

        // Header: back button, bold white title, rotate button.
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(headerColor)
            addView(btn("‹") { finish() })
            addView(TextView(this@LiveSpaceActivity).apply {
                text = "Live from Space 🚀"; textSize = 19f; setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER_VERTICAL; maxLines = 1
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(btn("Rotate") {
                // This flips against the current orientation and then locks it; the screen no
                // longer follows the sensor afterwards.
                requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 54.dp()))

        // Caption directly above the stream.
        root.addView(TextView(this).apply {
            text = "Live Earth from the ISS • Powered by Sen"
            textSize = 13f; setTextColor(Color.LTGRAY); gravity = Gravity.CENTER
            setPadding(8.dp(), 6.dp(), 8.dp(), 7.dp())
        })

        // The player: a plain WebView loading the stream page.
        val w = WebView(this)
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        w.settings.mediaPlaybackRequiresUserGesture = false // allow autoplay
        // Deny file:// and content:// access, single top-level window, no mixed content.
        w.settings.allowFileAccess = false
        w.settings.allowContentAccess = false
        w.settings.setSupportMultipleWindows(false)
        w.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        w.settings.safeBrowsingEnabled = true
        w.webChromeClient = android.webkit.WebChromeClient() // allow page video/fullscreen
        w.webViewClient = object : android.webkit.WebViewClient() {
            // Main-frame navigation outside sen.com leaves the WebView and opens in the
            // user's own browser. Subframes are left alone.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Subframes such as embedded players may load from any host.
                if (!request.isForMainFrame) return false
                if (approvedPage(request.url)) return false
                openExternal(request.url)
                return true
            }
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (approvedPage(uri)) return false
                openExternal(uri)
                return true
            }
        }
        w.loadUrl(streamPage)
        // onBackPressed and onDestroy rely on this being set during onCreate.
        web = w
        // Zero height with weight 1 gives the WebView whatever height the header, caption and
        // fallback leave.
        root.addView(w, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // Fallback → open the live page in the phone browser.
        root.addView(TextView(this).apply {
            text = "↗  Open in browser if video doesn't play"
            textSize = 12f; setTextColor(Color.LTGRAY); gravity = Gravity.CENTER
            setPadding(8.dp(), 10.dp(), 8.dp(), 10.dp()); isClickable = true; isFocusable = true
            setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(streamPage))) }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 44.dp()))

        setContentView(root)
    }

    @Deprecated("Legacy back navigation")
    override fun onBackPressed() {
        // Back steps within the page's own history; leaves the screen once there's
        // nowhere back to go.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }
    /**
     * The WebView is released before the activity finishes tearing down.
     */
    override fun onDestroy() { web.destroy(); super.onDestroy() }
}
