/*
 * Shows video cards in a two-column grid, in one of two modes chosen by the manage_videos extra: a
 * browsing mode with tabs for the user's imported videos and for a remote catalog, and a manage
 * mode that imports local videos through the document picker and removes entries. onCreate
 * restores the personal list from preferences and the last cached catalog, builds the screen with
 * render, then starts fetchCatalog on a single background thread, which replaces sharedVideos on
 * the UI thread when a valid catalog arrives. refresh rebuilds the grid from scratch each time and
 * hands thumbnail, duration and size work to a two-thread pool. Results go into an LRU cache and
 * are applied only if galleryGeneration still matches the value taken when the card was built.
 * Tapping a card starts VideoPlayerActivity with the whole current list as a JSON playlist and the
 * tapped item's index.
 */
package net.talritix.trannature

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class VideoLibraryActivity : Activity() {
    /**
     * Import limit of 1024 * 1024 * 1024 bytes; a file of exactly this size is accepted because
     * onActivityResult rejects only sizes strictly greater.
     */
    private val maxBytes = 1_073_741_824L
    /**
     * The request code must match the check in onActivityResult. videos holds uri string to
     * display name pairs in import order; persist saves it and play turns it into the playlist.
     */
    private val requestVideo = 301; private val videos = mutableListOf<Pair<String,String>>()
    private var gallery: LinearLayout? = null
    /**
     * Kept across refreshes so render and onResume return to the same tab; in manage mode the tabs
     * are never added and the personal list is always drawn.
     */
    private var showingPersonal = true
    private var playerDialog: Dialog? = null
    /**
     * Read from the intent on every access. The manage screen's gallery button starts a new
     * instance without the extra, so that instance opens in browsing mode.
     */
    private val manageMode get() = intent.getBooleanExtra("manage_videos", false)
    /**
     * dp rounds by adding a half before truncating: 10 at density 2.625 gives 26.25 + 0.5,
     * truncated to 26.
     */
    private fun dp(v:Int)=(v*resources.displayMetrics.density+.5f).toInt(); private val bg=Color.rgb(20,26,25); private val cardBg=Color.rgb(35,44,41); private val accent=Color.rgb(121,190,155)
    /**
     * Shared by frame extraction, remote thumbnail downloads and size queries for every card;
     * onDestroy calls shutdownNow, which interrupts running tasks and drops queued ones.
     */
    private val thumbnailWorkers = Executors.newFixedThreadPool(2)
    // Bumped on every refresh so that thumbnail callbacks for an older layout are ignored
    private var galleryGeneration = 0
    // Sized in kilobytes of bitmap memory
    private val thumbnailCache = object : LruCache<String,Pair<Bitmap?,String>>(12 * 1024) { override fun sizeOf(key:String,value:Pair<Bitmap?,String>)=((value.first?.byteCount ?: 1024)/1024).coerceAtLeast(1) }
    /**
     * A single thread, so catalog fetches run one at a time.
     */
    private val catalogWorkers = Executors.newSingleThreadExecutor()
    /**
     * Catalog entries as url to title pairs, changed only on the UI thread and always replaced as
     * a whole.
     */
    private val sharedVideos = mutableListOf<Pair<String,String>>()
    /**
     * Maps a catalog video URL to its thumbnail URL; parseCatalog rewrites it under this map's
     * lock because it can run on the catalog thread.
     */
    private val sharedThumbnails = mutableMapOf<String,String>()
    /**
     * Shown in place of the catalog grid while sharedVideos is empty; cleared once a catalog
     * yields at least one entry.
     */
    private var sharedStatus = "Loading Greenleaf Videos…"
    private val catalogUrl = "https://catalog.example/nature/videos.json"
    private fun label(s:String,size:Float,color:Int=Color.WHITE)=TextView(this).apply{text=s;textSize=size;setTextColor(color)}
    private fun rounded(color:Int,radius:Int=14)=GradientDrawable().apply{setColor(color);cornerRadius=dp(radius).toFloat()}
    /**
     * Restores the list saved by persist. runCatching stops the restore at the first malformed
     * item, but entries added before it stay. The cached catalog is loaded before render so the
     * catalog tab can show it at once, and the network fetch starts last.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); getPreferences(MODE_PRIVATE).getString("personal_videos","[]").let{raw->runCatching{val a=JSONArray(raw ?: "[]");for(i in 0 until a.length()){val o=a.getJSONObject(i);videos.add(o.getString("uri") to o.getString("title"))}}}; loadCachedCatalog(); render(); fetchCatalog() }
    /**
     * Writes the whole list as a JSON array of uri/title objects under personal_videos; apply
     * saves asynchronously. Every change to videos must be followed by this call, or the change is
     * gone on the next launch.
     */
    private fun persist(){val a=JSONArray(); videos.forEach{a.put(JSONObject().put("uri",it.first).put("title",it.second))}; getPreferences(MODE_PRIVATE).edit().putString("personal_videos",a.toString()).apply()}
    /**
     * Discards and rebuilds the whole view tree; only the gallery container is kept in a field for
     * refresh.
     */
    private fun render(){val root=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setBackgroundColor(bg);setPadding(dp(16),dp(28),dp(16),dp(8))}
        val header=LinearLayout(this).apply{orientation=LinearLayout.HORIZONTAL;gravity=Gravity.CENTER_VERTICAL}; header.addView(label("‹",34f).apply{gravity=Gravity.CENTER;setOnClickListener{finish()}},LinearLayout.LayoutParams(dp(44),dp(48))); header.addView(label(if(manageMode)"Manage Videos" else "Nature Gallery",24f).apply{typeface= Typeface.DEFAULT_BOLD},LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f)); root.addView(header)
        // Opens the browsing gallery as a new instance on top; manage_videos is not passed, so
        // manageMode is false there.
        if(manageMode){root.addView(Button(this).apply{text="▶  Video Gallery";isAllCaps=false;setTextColor(Color.rgb(13,29,21));background=rounded(accent);setOnClickListener{startActivity(Intent(this@VideoLibraryActivity,VideoLibraryActivity::class.java))}},LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(52)).apply{bottomMargin=dp(14)})
            // The picker asks for mp4 documents, allows several at once, and requests read and
            // persistable grants. onActivityResult can then call takePersistableUriPermission, so
            // the uri keeps working after a restart. The call names the activity, since inside the
            // button's apply a bare call binds to View's hidden startActivityForResult, whose result
            // never reaches onActivityResult.
            root.addView(Button(this).apply{text="+  Import Videos  (Max 1 GB each)";textSize=12f;isAllCaps=false;setTextColor(Color.rgb(13,29,21));background=rounded(accent);setOnClickListener{this@VideoLibraryActivity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply{addCategory(Intent.CATEGORY_OPENABLE);type="video/mp4";putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)},requestVideo)}},LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54)))
            // The storage figure is computed once per render and does not update as space changes.
            root.addView(label(storageSummary(),12f,Color.LTGRAY).apply{setPadding(dp(4),dp(10),dp(4),dp(4))})
            root.addView(label("Imported videos remain on your device. Removing an entry does not delete its original file.",12f,Color.LTGRAY).apply{setPadding(dp(4),dp(8),dp(4),dp(14))})}
        else root.addView(label("Explore Nature",14f,Color.LTGRAY).apply{setPadding(dp(8),0,0,dp(16))})
        // lateinit lets switchTab refer to both buttons before they exist; it is first called only
        // after both are assigned below.
        lateinit var personalTab: Button; lateinit var sharedTab: Button
        // Records the chosen tab, then rebuilds the grid; refresh reads showingPersonal to pick
        // which list to draw.
        fun switchTab(personal:Boolean){showingPersonal=personal;personalTab.setTextColor(Color.BLACK);sharedTab.setTextColor(if(personal) Color.DKGRAY else accent);refresh()}
        // In manage mode both buttons are built but never added, so only the personal list can
        // appear.
        val tabs=LinearLayout(this).apply{orientation=LinearLayout.HORIZONTAL}; personalTab=Button(this).apply{text="My Videos";isAllCaps=false;textSize=14f;isSingleLine=true;typeface=Typeface.DEFAULT_BOLD}; sharedTab=Button(this).apply{text="Greenleaf Videos";isAllCaps=false;textSize=14f;isSingleLine=true;setTypeface(null,Typeface.NORMAL)}; if(!manageMode){tabs.addView(personalTab,LinearLayout.LayoutParams(0,dp(48),1f));tabs.addView(sharedTab,LinearLayout.LayoutParams(0,dp(48),1f));root.addView(tabs)}; personalTab.setOnClickListener{switchTab(true)}; sharedTab.setOnClickListener{switchTab(false)}
        // The ScrollView takes all remaining height through weight 1. The switchTab call at the
        // end performs the first refresh and forces the personal list in manage mode.
        gallery=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL}; root.addView(ScrollView(this).apply{isFillViewport=true;addView(gallery)},LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f)); setContentView(root); switchTab(if(manageMode) true else showingPersonal)}
    /**
     * Reports free space on primary external storage in units of 2^30 bytes: 5368709120 bytes
     * prints 5.0 GB. Locale.US keeps a dot as the decimal mark, and any failure falls back to text
     * without a number.
     */
    private fun storageSummary()=try{val stat=StatFs(Environment.getExternalStorageDirectory().absolutePath);"Available phone storage: %.1f GB • Import does not duplicate files".format(Locale.US,stat.availableBytes/1_073_741_824.0)}catch(_:Exception){"Import does not duplicate video files"}
    /**
     * Reads the duration and first frame of a local video for the personal grid. Returns a
     * 320x180-bounded frame and an m:ss label, or a null frame and an empty label on any failure.
     */
    private fun thumbnail(uri: Uri): Pair<Bitmap?,String> {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(this, uri)
            // A missing or non-numeric duration becomes 0, giving 0:00.
            val duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val secs = duration / 1000
            // Minutes are never folded into hours: 3725000 ms is 3725 s, which prints 62:05.
            val durationLabel = "%d:%02d".format(secs / 60, secs % 60)
            // getScaledFrameAtTime exists from API 27 and returns a frame scaled to fit the
            // 320x180 bounds.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                r.getScaledFrameAtTime(
                    0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                    320,
                    180
                )
            } else {
                // Older versions decode the full frame and scale it to exactly 320x180. The full
                // frame is recycled only when scaling produced a new bitmap, which frees its
                // memory early.
                @Suppress("DEPRECATION")
                r.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    ?.let { full ->
                        Bitmap.createScaledBitmap(
                            full,
                            320,
                            180,
                            true
                        ).also { scaled ->
                            if (scaled !== full) full.recycle()
                        }
                    }
            }
            Pair(bitmap, durationLabel)
        } catch (_: Exception) {
            // Failure still returns a pair, and the caller caches it, so a broken file is not
            // retried while its entry stays cached.
            Pair(
                null,
                ""
            )
        } finally {
            // release is wrapped so an exception there cannot replace the result already being
            // returned.
            try {
                r.release()
            } catch (_: Exception) {
            }
        }
    }
    /**
     * Formats a document's size in units of 2^20 bytes: 157286400 bytes gives 150.0 MB. The
     * provider's SIZE column is tried first; if it is missing, null or negative, the asset
     * descriptor length is used, where a negative length means unknown.
     */
    private fun videoSize(uri: Uri): String = try {
        val bytes = contentResolver.query(
            uri,
            arrayOf(OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // getColumnIndex gives -1 when the provider has no SIZE column, which falls
                // through to the descriptor.
                val column = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (column >= 0 && !cursor.isNull(column)) cursor.getLong(column) else null
            } else null
        }?.takeIf { it >= 0L } ?: contentResolver.openAssetFileDescriptor(uri, "r")
            ?.use { if (it.length >= 0L) it.length else null }
        if (bytes != null && bytes >= 0L) "%.1f MB".format(
            Locale.US, bytes / 1_048_576.0
        ) else "Size unavailable"
    } catch (_: Exception) {
        "Size unavailable"
    }
    /**
     * Rebuilds the grid for the current mode and tab; all views are recreated and all thumbnail
     * work is started again.
     */
    private fun refresh(){
        // Each refresh takes a new generation; background callbacks compare against it and drop
        // results meant for views that were removed.
        val renderId = galleryGeneration + 1
        galleryGeneration = renderId
        // gallery is assigned in render before its switchTab call, and onResume checks it, so
        // refresh only runs after render.
        val g = gallery!!
        g.removeAllViews()
        // The catalog grid is drawn only on the second tab in browsing mode; its branch returns
        // early so the personal list is skipped.
        if (!manageMode && !showingPersonal) {
            if (sharedVideos.isEmpty()) {
                g.addView(
                    label(sharedStatus, 16f, Color.LTGRAY).apply {
                        gravity = Gravity.CENTER
                        setPadding(dp(18), dp(65), dp(18), dp(20))
                    }
                )
            } else {
                // A status set beside a list, such as a failed refresh of the cached catalog.
                if (sharedStatus.isNotEmpty()) g.addView(label(sharedStatus, 13f, Color.LTGRAY).apply { setPadding(dp(4), dp(12), 0, 0) })
                g.addView(
                    label(
                        "${sharedVideos.size} Greenleaf nature videos",
                        14f,
                        Color.LTGRAY
                    ).apply { setPadding(dp(4), dp(12), 0, dp(12)) }
                )
                // Each of two columns gets half the width left after 48dp of root padding and card
                // margins: 1080 px at density 3 gives (1080 - 144) / 2 = 468 px.
                val itemWidth = (resources.displayMetrics.widthPixels - dp(48)) / 2
                // chunked(2) makes rows of two. A final odd item is paired with a blank weighted
                // view below, so it keeps half width.
                for (rowItems in sharedVideos.chunked(2)) {
                    val row = LinearLayout(this).apply {
                        orientation = LinearLayout.HORIZONTAL
                    }
                    for ((uri, title) in rowItems) {
                        val card = LinearLayout(this).apply {
                            orientation = LinearLayout.VERTICAL
                            background = rounded(cardBg)
                            setPadding(dp(8), dp(8), dp(8), dp(8))
                            setOnClickListener { playShared(uri, title) }
                        }
                        val frame = FrameLayout(this).apply {
                            background = rounded(Color.BLACK, 10)
                        }
                        val img = ImageView(this).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            setImageResource(android.R.drawable.ic_menu_gallery)
                        }
                        frame.addView(img, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        frame.addView(
                            label("▶", 25f).apply {
                                gravity = Gravity.CENTER
                                background = rounded(0x88000000.toInt(), 40)
                            },
                            FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER)
                        )
                        // Frame height is 9/16 of the column width: 468 px gives 263 px.
                        card.addView(
                            frame,
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                itemWidth * 9 / 16
                            )
                        )
                        card.addView(
                            label(title, 12f).apply {
                                maxLines = 2
                                ellipsize = TextUtils.TruncateAt.END
                                setPadding(dp(2), dp(9), dp(2), dp(5))
                            }
                        )
                        // Entries with a thumbnail URL download that image; the others extract a
                        // frame from the stream itself. Each path keys the cache by the URL it
                        // used.
                        val thumbnailUrl = synchronized(sharedThumbnails) { sharedThumbnails[uri] }
                        if (thumbnailUrl != null) { val cached = synchronized(thumbnailCache) { thumbnailCache.get(thumbnailUrl) }?.first
                            // A failed download is not cached, so it is tried again on the next
                            // refresh. The image is set only if this refresh's grid is still
                            // current and the activity is alive.
                            if (cached != null) img.setImageBitmap(cached) else thumbnailWorkers.execute { val bitmap = fetchRemoteThumbnail(thumbnailUrl); if (bitmap != null) synchronized(thumbnailCache) { thumbnailCache.put(thumbnailUrl, Pair(bitmap, "")) }; runOnUiThread { if (renderId == galleryGeneration && !isFinishing && !isDestroyed && bitmap != null) img.setImageBitmap(bitmap) } }
                        } else { val entry = synchronized(thumbnailCache) { thumbnailCache.get(uri) }; val cached = entry?.first
                            // A failed stream extraction is cached with a null bitmap, and an
                            // existing entry blocks further attempts while it stays in the cache.
                            if (cached != null) img.setImageBitmap(cached) else if (entry == null) thumbnailWorkers.execute { val bitmap = extractStreamThumbnail(uri); synchronized(thumbnailCache) { thumbnailCache.put(uri, Pair(bitmap, "")) }; runOnUiThread { if (renderId == galleryGeneration && !isFinishing && !isDestroyed && bitmap != null) img.setImageBitmap(bitmap) } } }
                        row.addView(
                            card,
                            LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1f
                            ).apply { setMargins(dp(4), 0, dp(4), dp(10)) }
                        )
                    }
                    // A blank view with weight 1 fills the empty second column.
                    if (rowItems.size == 1) {
                        row.addView(
                            View(this),
                            LinearLayout.LayoutParams(
                                0,
                                1,
                                1f
                            )
                        )
                    }
                    g.addView(row)
                }
                g.addView(
                    label(
                        "Streamed over the internet • Wi-Fi recommended",
                        12f,
                        Color.LTGRAY
                    )
                )
            }
            return
        }
        // An empty list shows a hint that fits the mode, and no count or rows.
        if(videos.isEmpty()){g.addView(label(if(manageMode)"No videos yet. Tap Import Videos above to add videos." else "No videos yet. Open Manage Videos to import videos.",16f,Color.LTGRAY).apply{gravity=Gravity.CENTER;setPadding(dp(12),dp(60),dp(12),dp(20))});return}
        // Singular for exactly one: 1 video, 2 videos.
        g.addView(label("${videos.size} video${if(videos.size==1)""else"s"}",14f,Color.LTGRAY).apply{setPadding(dp(4),0,0,dp(12))})
        val itemWidth=(resources.displayMetrics.widthPixels-dp(48))/2
        for(rowItems in videos.chunked(2)){val row=LinearLayout(this).apply{orientation=LinearLayout.HORIZONTAL}
            for((uri,title)in rowItems){val card=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;background=rounded(cardBg);setPadding(dp(8),dp(8),dp(8),dp(8))}
                val frame=FrameLayout(this).apply{background=rounded(Color.BLACK,10)}
                val img=ImageView(this).apply{scaleType=ImageView.ScaleType.CENTER_CROP;setImageResource(android.R.drawable.ic_media_play)}
                frame.addView(img,FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
                frame.addView(label("▶",25f).apply{gravity=Gravity.CENTER;background=rounded(0x88000000.toInt(),40)},FrameLayout.LayoutParams(dp(48),dp(48),Gravity.CENTER))
                // The duration badge stays hidden until a non-empty label arrives.
                val duration=label("",12f).apply{setPadding(dp(5),dp(2),dp(5),dp(2));background=rounded(0xAA000000.toInt(),5);visibility=View.GONE};frame.addView(duration,FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM or Gravity.RIGHT).apply{setMargins(0,0,dp(5),dp(5))})
                frame.setOnClickListener{play(uri,title)}; card.addView(frame,LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,itemWidth*9/16))
                // Only the last extension is dropped: clip.final.mp4 shows as clip.final; a title
                // with no dot stays whole.
                card.addView(label(title.substringBeforeLast('.'),10f).apply{maxLines=2;ellipsize=TextUtils.TruncateAt.END;setPadding(dp(2),dp(9),dp(2),dp(5));setOnClickListener{play(uri,title)}})
                val meta=label("Loading…",12f,Color.LTGRAY).apply{setPadding(dp(2),0,dp(2),dp(5))};card.addView(meta)
                // The cache is read on the UI thread, but the worker always runs because sizes are
                // not cached; an existing entry only skips frame extraction.
                val cached=synchronized(thumbnailCache){thumbnailCache.get(uri)}; thumbnailWorkers.execute{val value=cached ?: thumbnail(Uri.parse(uri)).also{synchronized(thumbnailCache){thumbnailCache.put(uri,it)}}
                    // Updates are applied only if this grid is still current and the activity is
                    // neither finishing nor destroyed.
                    val size=videoSize(Uri.parse(uri)); runOnUiThread{if(renderId==galleryGeneration&&!isFinishing&&!isDestroyed){value.first?.let{img.setImageBitmap(it)};duration.text=value.second;duration.visibility=if(value.second.isEmpty())View.GONE else View.VISIBLE
                        // Joins duration and size, as 2:05  •  150.0 MB; a blank duration is left
                        // out, leaving only the size.
                        meta.text=listOf(value.second.takeIf{it.isNotBlank()},size).filterNotNull().joinToString("  •  ")}}}
                // The Delete link appears only in manage mode and asks before removing.
                if(manageMode)card.addView(label("Delete",13f,Color.rgb(242,163,163)).apply{gravity=Gravity.RIGHT;setPadding(dp(5),dp(8),dp(5),dp(5));setOnClickListener{confirmDelete(uri to title)}})
                row.addView(card,LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f).apply{setMargins(dp(4),0,dp(4),dp(10))})
            };if(rowItems.size==1)row.addView(View(this),LinearLayout.LayoutParams(0,1,1f));g.addView(row)}
    }
    /**
     * Pulls a frame about one second in from a remote video, sending a fixed User-Agent header. If
     * the scaled frame is null, or below API 27 where getScaledFrameAtTime is missing, it falls back
     * to an unscaled first frame; any failure gives null.
     */
    private fun extractStreamThumbnail(url: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(
                url,
                mapOf("User-Agent" to "TranNature")
            )
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) retriever.getScaledFrameAtTime(
                1_000_000,
                MediaMetadataRetriever
                    .OPTION_CLOSEST_SYNC,
                320,
                180
            ) else null) ?: retriever.getFrameAtTime(
                0,
                MediaMetadataRetriever
                    .OPTION_CLOSEST_SYNC
            )
        } catch (_: Exception) {
            null
        } finally {
            try {
                retriever.release()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Downloads a catalog thumbnail with 7-second timeouts and without following redirects. Only a
     * 200 response of JPEG, PNG or WebP type up to 2,000,000 bytes is decoded; anything else gives
     * null.
     */
    private fun fetchRemoteThumbnail(url: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(url).openConnection() as HttpURLConnection)
            connection.connectTimeout = 7_000
            connection.readTimeout = 7_000
            connection.instanceFollowRedirects = false
            // A declared length over the limit is refused before reading. An unknown length is -1
            // and passes, so the read loop enforces the limit as bytes arrive.
            if (
                connection.responseCode != HttpURLConnection.HTTP_OK ||
                connection.contentLengthLong > 2_000_000
            ) return null
            // Parameters after a semicolon are cut: image/png; charset=x compares as image/png. A
            // missing header stays null and is refused.
            val contentType = connection.contentType
                ?.substringBefore(';')
            if (
                contentType !in listOf(
                    "image/jpeg",
                    "image/png",
                    "image/webp"
                )
            ) return null
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            var total = 0
            connection.inputStream.use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    total += read
                    // Reading stops as soon as the running total passes the limit, so the buffer
                    // never holds more than the limit.
                    if (total > 2_000_000) return null
                    output.write(buffer, 0, read)
                }
            }
            // decodeByteArray returns null for data it cannot decode, which the caller treats as a
            // failed download.
            BitmapFactory.decodeByteArray(
                output.toByteArray(),
                0,
                output.size()
            )
        } catch (_: Exception) {
            null
        } finally {
            try {
                // Runs on every path, including the early returns above.
                connection?.disconnect()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Turns a JSON object with a videos array into url to title pairs. An entry is kept only if
     * its URL is https with a non-blank host and no user info, and its trimmed title has 1 to 100
     * characters. Malformed JSON or an entry missing url or title throws, and the callers then
     * discard the whole catalog.
     */
    private fun parseCatalog(
        raw: String
    ): List<Pair<String, String>> {
        val catalog = JSONObject(raw).getJSONArray(
            "videos"
        )
        val parsed = mutableListOf<Pair<String, String>>()
        val parsedThumbnails = mutableMapOf<String, String>()
        for (i in 0 until catalog.length()) {
            val item = catalog.getJSONObject(i)
            val url = item.getString("url").trim()
            val name = item.getString("title").trim()
            val uri = Uri.parse(url)
            if (
                uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                name.isNotBlank() &&
                name.length <= 100
            ) {
                parsed.add(url to name)
                // An optional thumbnail is kept only if it is at most 2048 characters, https, on
                // the same host as its video, and has no user info. Otherwise the card falls back
                // to stream extraction.
                val image = item.optString(
                    "thumbnail",
                    ""
                ).trim()
                if (
                    image.isNotEmpty() &&
                    image.length <= 2048
                ) {
                    val imageUri = Uri.parse(image)
                    if (
                        imageUri.scheme == "https" &&
                        imageUri.host == uri.host &&
                        imageUri.userInfo == null
                    ) parsedThumbnails[url] = image
                }
            }
        }
        // The map is replaced only after the whole array has parsed into at least one valid video,
        // so a failed parse or an empty catalog leaves the previous map in place.
        if (parsed.isNotEmpty()) synchronized(sharedThumbnails) {
            sharedThumbnails.clear()
            sharedThumbnails.putAll(
                parsedThumbnails
            )
        }
        return parsed
    }

    /**
     * Restores the catalog text that fetchCatalog last saved, reading preferences on the UI thread
     * during onCreate. If parsing throws, sharedVideos stays cleared and the loading message
     * remains.
     */
    private fun loadCachedCatalog() {
        val raw = getSharedPreferences(
            "talritix_catalog",
            MODE_PRIVATE
        ).getString("json", null) ?: return
        runCatching {
            sharedVideos.clear()
            sharedVideos.addAll(parseCatalog(raw))
            if (sharedVideos.isNotEmpty()) sharedStatus = ""
        }
    }

    /**
     * Fetches the catalog on the catalog thread and applies it on the UI thread. On any failure it
     * keeps whatever list is already shown and only changes the status text, which depends on
     * whether a cached list exists.
     */
    private fun fetchCatalog() {
        catalogWorkers.execute {
            runCatching {
                val connection = (URL(catalogUrl).openConnection() as HttpURLConnection)
                val raw = try {
                    connection.connectTimeout = 10_000
                    connection.readTimeout = 10_000
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Accept", "application/json")
                    // Any status other than 200 fails the fetch, including redirects, since they
                    // are not followed.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) error("Catalog unavailable")
                    // The 65,536 limit is checked on the declared length and again on the text
                    // read; the second check counts characters, because the header may be absent.
                    if (connection.contentLengthLong > 65_536) error("Catalog too large")
                    connection.inputStream.bufferedReader().use { it.readText() }.also { if (it.length > 65_536) error("Catalog too large") }
                } finally { connection.disconnect() }
                // Raw text is saved only after it parses into at least one valid video, so this
                // save never stores a catalog that would draw an empty grid.
                val parsed = parseCatalog(raw)
                if (parsed.isEmpty()) error("No valid videos")
                getSharedPreferences("talritix_catalog", MODE_PRIVATE).edit().putString("json", raw).apply()
                // The list and status change on the UI thread. The grid is redrawn only if the
                // catalog tab is visible; otherwise the next switch to that tab shows the new
                // list.
                runOnUiThread { if (!isFinishing && !isDestroyed) { sharedVideos.clear(); sharedVideos.addAll(parsed); sharedStatus = ""; if (gallery != null && !showingPersonal && !manageMode) refresh() } }
            }.onFailure { runOnUiThread { if (!isFinishing && !isDestroyed) { sharedStatus = if (sharedVideos.isEmpty()) "Greenleaf Videos are not available yet. Connect to the internet and try again later." else "Showing the last available catalog. Internet is needed to stream videos."; if (gallery != null && !showingPersonal && !manageMode) refresh() } } }
        }
    }

    /**
     * Starts the player with the whole catalog as the playlist; the index is the first entry with
     * this URL, or 0 if none matches.
     */
    private fun playShared(uri: String, title: String) {
        val playlist = JSONArray()
        sharedVideos.forEach {
            playlist.put(JSONObject().put("uri", it.first).put("title", it.second))
        }
        startActivity(
            Intent(
                this,
                VideoPlayerActivity::class.java
            ).apply {
                putExtra("video_uri", uri)
                putExtra("video_title", title)
                putExtra(
                    "video_playlist",
                    playlist.toString()
                )
                putExtra(
                    "video_index",
                    sharedVideos.indexOfFirst {
                        it.first == uri
                    }.coerceAtLeast(0)
                )
            }
        )
    }

    /**
     * Removes the first entry equal to both uri and title, then saves and redraws. Only the list
     * entry goes; the file itself is untouched.
     */
    private fun confirmDelete(entry: Pair<String,String>){AlertDialog.Builder(this).setTitle("Remove video?").setMessage("Remove '${entry.second}' from My Videos? The original file will not be deleted.").setNegativeButton("Cancel",null).setPositiveButton("Remove"){_,_->videos.remove(entry);persist();refresh()}.show()}
    /**
     * Same hand-off as playShared but with the personal list. The full title, extension included,
     * is passed on.
     */
    private fun play(uri:String,title:String){
        startActivity(Intent(this,
            VideoPlayerActivity::class.java
        ).apply{
            putExtra("video_uri",uri)
            putExtra("video_title",title)
            val playlist = JSONArray()
            videos.forEach {
                playlist.put(
                    JSONObject()
                        .put("uri", it.first)
                        .put("title", it.second)
                )
            }
            putExtra("video_playlist", playlist.toString())
            // indexOfFirst gives -1 when the uri is absent, and coerceAtLeast turns that into 0.
            putExtra("video_index", videos.indexOfFirst {
                it.first == uri
            }.coerceAtLeast(0))
        })
    }

    /**
     * Collects uris from clipData for a multiple selection and from data for a single one. A
     * linked set counts a uri reported in both places once and keeps the picker's order.
     */
    @Deprecated("Activity result API used for compatibility with generated project")
    override fun onActivityResult(requestCode:Int,resultCode:Int,data:Intent?){super.onActivityResult(requestCode,resultCode,data);if(requestCode==requestVideo&&resultCode==RESULT_OK){val uris=linkedSetOf<Uri>();data?.clipData?.let{for(i in 0 until it.itemCount)uris.add(it.getItemAt(i).uri)};data?.data?.let(uris::add);if(uris.isEmpty())return;var count=0;var duplicates=0;var rejected=0;var unknownSize=0;var failed=0
        // A uri already in videos counts as a duplicate. Otherwise its display name, defaulting to
        // Nature Video, and its size are read, with the descriptor length as the size fallback.
        // Unknown sizes and sizes over maxBytes are counted and skipped. For accepted files the
        // persistable read grant is taken before adding, and failing to take it counts as failed.
        for(uri in uris){if(videos.any{it.first==uri.toString()}){duplicates++;continue};var name="Nature Video";val bytes=try{val metadata=contentResolver.query(uri,arrayOf(OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE),null,null,null)?.use{c->if(c.moveToFirst()){val nameIndex=c.getColumnIndex(OpenableColumns.DISPLAY_NAME);val sizeIndex=c.getColumnIndex(OpenableColumns.SIZE);if(nameIndex>=0)name=c.getString(nameIndex)?:name;if(sizeIndex>=0&&!c.isNull(sizeIndex))c.getLong(sizeIndex)else null}else null};if(metadata!=null&&metadata>=0L)metadata else contentResolver.openAssetFileDescriptor(uri,"r")?.use{if(it.length>=0L)it.length else null}?:metadata}catch(_:Exception){failed++;continue};if(bytes==null||bytes<0){unknownSize++}else if(bytes>maxBytes){rejected++}else{try{contentResolver.takePersistableUriPermission(uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);videos.add(uri.toString()to name);count++}catch(_:Exception){failed++}}}
        // The list is saved and redrawn only when something was added, but the summary always
        // shows. For example, picking 3 with one already present and one over the limit reads
        // Imported 1 of 3, then Already imported: 1 and Over 1 GB: 1.
        if(count>0){persist();refresh()};val message=buildString{append("Imported $count of ${uris.size} selected video(s).");if(duplicates>0)append("\nAlready imported: $duplicates");if(rejected>0)append("\nOver 1 GB: $rejected");if(unknownSize>0)append("\nSize unavailable: $unknownSize");if(failed>0)append("\nCould not access: $failed")};AlertDialog.Builder(this).setTitle("Video Import").setMessage(message).setPositiveButton("OK",null).show()}}
    /**
     * Rebuilds the grid each time the activity returns to the front, starting a new generation and
     * new thumbnail work. gallery is null only before render, and on first launch this runs right
     * after render's own refresh.
     */
    override fun onResume() {
        super.onResume()
        if (gallery != null) refresh()
    }

    /**
     * Bumping the generation first makes already posted callbacks skip their view updates.
     * shutdownNow then interrupts running workers and drops queued tasks.
     */
    override fun onDestroy() {
        galleryGeneration++
        thumbnailWorkers.shutdownNow()
        catalogWorkers.shutdownNow()
        playerDialog?.dismiss()
        super.onDestroy()
    }
}
