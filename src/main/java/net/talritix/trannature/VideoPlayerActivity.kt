package net.talritix.trannature

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import org.json.JSONArray

/**
 * Plays one video from the gallery. The extras are video_uri, video_title, video_playlist (a JSON
 * array of uri/title objects) and video_index; Previous and Next move through that playlist.
 */
class VideoPlayerActivity : Activity() {

    private val headerColor = Color.rgb(17, 30, 42)
    private var playlist = listOf<Pair<String, String>>()
    private var index = 0
    private lateinit var video: VideoView
    private lateinit var title: TextView

    private fun Int.dp(): Int = (this * resources.displayMetrics.density + 0.5f).toInt()

    private fun btn(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = label; textSize = 19f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
        setPadding(14.dp(), 10.dp(), 14.dp(), 10.dp())
        isClickable = true; isFocusable = true; setOnClickListener { onClick() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.getStringExtra("video_uri") ?: return finish()
        playlist = runCatching {
            val a = JSONArray(intent.getStringExtra("video_playlist"))
            (0 until a.length()).map { a.getJSONObject(it).run { getString("uri") to getString("title") } }
        }.getOrDefault(emptyList())
        index = intent.getIntExtra("video_index", 0)
        // A playlist that doesn't hold the given video at the given place is left aside.
        if (playlist.getOrNull(index)?.first != uri) {
            playlist = listOf(uri to (intent.getStringExtra("video_title") ?: ""))
            index = 0
        }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK) }
        title = TextView(this).apply {
            textSize = 19f; setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER_VERTICAL; maxLines = 1
        }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(headerColor)
            addView(btn("‹") { finish() })
            addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 54.dp()))

        video = VideoView(this)
        video.setMediaController(MediaController(this).also { it.setAnchorView(video) })
        root.addView(video, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        root.addView(LinearLayout(this).apply {
            setBackgroundColor(headerColor)
            addView(btn("⏮  Previous") { play(index - 1) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(btn("Next  ⏭") { play(index + 1) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })
        setContentView(root)
        play(index)
    }

    // Outside the playlist nothing happens, so Previous on the first and Next on the last stay put.
    private fun play(at: Int) {
        val (uri, name) = playlist.getOrNull(at) ?: return
        index = at
        title.text = name
        video.setVideoURI(Uri.parse(uri))
        video.start()
    }

    override fun onDestroy() {
        if (::video.isInitialized) video.stopPlayback()
        super.onDestroy()
    }
}
