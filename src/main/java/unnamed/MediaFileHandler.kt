/*
 * Serves media-store calls, download calls, drawable tinting and activity-result routing from one
 * class whose untyped fields change meaning with the constructor used. The constructor taking a
 * Context, a MainActivity and a kind builds a call handler: onMethodCall maps each method name to
 * a work object, and runFileCall or runDownloadCall launches it on a main-thread coroutine scope.
 * For kind 2, onListen and onCancel register and unregister a media store observer. The no-arg
 * constructor fills the fields with drawable id arrays that getTintList searches, and the Activity
 * constructor fills them with sets that onActivityResult reads. Companion helpers delete files,
 * pick folders, request permissions, read call arguments and turn media format JSON into maps.
 */
package unnamed

import android.app.Activity
import android.app.RecoverableSecurityException
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.nortalix.magpie.MainActivity
import com.nortalix.magpie.R
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shared handler whose fields are used differently by [kind]:
 * 0 holds drawable id groups for tinting, 1 holds activity listener sets,
 * 2 serves media store calls and 3 serves download calls.
 */
class MediaFileHandler : TintHooks, CallHandler, EventStreamHandler {
    /**
     * Chooses the behaviour: 0 from the no-arg constructor, 1 from the Activity constructor, and
     * whatever the caller passes to the Context constructor. onMethodCall treats 2 as media store
     * and any other value as downloads.
     */
    val kind: Int
    /**
     * Holds the Context for the call-handler constructor, the Activity for kind 1, and an IntArray
     * of drawable ids for kind 0. Methods cast it without checking, so calling a method on the
     * wrong kind throws ClassCastException.
     */
    @JvmField val context: Any?
    @JvmField val activity: Any?
    val scope: Any?
    var extra: Any? = null
    var stateListIds: Any? = null
    /**
     * For kind 0, holds the checkable-button ids. For call handlers, holds the registered
     * MediaObserver (kind 2) or the last EventStream, and is reset to null by onCancel.
     */
    var listener: Any? = null

    /**
     * Tinting instance: getTintList looks up the id arrays in activity, stateListIds and listener.
     * The arrays in context, scope and extra are not read in this class.
     */
    constructor() {
        kind = 0
        context = intArrayOf(
            R.drawable.abc_textfield_search_default_mtrl_alpha,
            R.drawable.abc_textfield_default_mtrl_alpha,
            R.drawable.abc_ab_share_pack_mtrl_alpha
        )
        activity = intArrayOf(
            R.drawable.abc_ic_commit_search_api_mtrl_alpha,
            R.drawable.abc_seekbar_tick_mark_material,
            R.drawable.abc_ic_menu_share_mtrl_alpha,
            R.drawable.abc_ic_menu_copy_mtrl_am_alpha,
            R.drawable.abc_ic_menu_cut_mtrl_alpha,
            R.drawable.abc_ic_menu_selectall_mtrl_alpha,
            R.drawable.abc_ic_menu_paste_mtrl_am_alpha
        )
        scope = intArrayOf(
            R.drawable.abc_textfield_activated_mtrl_alpha,
            R.drawable.abc_textfield_search_activated_mtrl_alpha,
            R.drawable.abc_cab_background_top_mtrl_alpha,
            R.drawable.abc_text_cursor_material,
            R.drawable.abc_text_select_handle_left_mtrl,
            R.drawable.abc_text_select_handle_middle_mtrl,
            R.drawable.abc_text_select_handle_right_mtrl
        )
        extra = intArrayOf(
            R.drawable.abc_popup_background_mtrl_mult,
            R.drawable.abc_cab_background_internal_bg,
            R.drawable.abc_menu_hardkey_panel_mtrl_mult
        )
        stateListIds = intArrayOf(
            R.drawable.abc_tab_indicator_material,
            R.drawable.abc_textfield_search_material
        )
        listener = intArrayOf(
            R.drawable.abc_btn_check_material,
            R.drawable.abc_btn_radio_material,
            R.drawable.abc_btn_check_material_anim,
            R.drawable.abc_btn_radio_material_anim
        )
    }

    /**
     * Call-handler instance; getMetadata, deleteFiles, pickFolder and requestPermissions cast
     * context and activity to these types.
     */
    constructor(context: Context, activity: MainActivity, kind: Int) {
        this.kind = kind
        this.context = context
        this.activity = activity
        // SupervisorJob keeps one failed call from cancelling the others, and Main.immediate runs
        // a launch at once when the caller is already on the main thread.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    /**
     * Listener-set instance; scope must be this HashSet because onActivityResult iterates it as
     * PendingResults.
     */
    constructor(activity: Activity, lifecycle: ActivityLifecycle) {
        kind = 1
        this.activity = HashSet<Any?>()
        scope = HashSet<Any?>()
        extra = HashSet<Any?>()
        stateListIds = HashSet<Any?>()
        HashSet<Any?>()
        listener = HashSet<Any?>()
        context = activity
        HiddenLifecycleReference(lifecycle)
    }

    companion object {
        /** Deletes the given files, asking the user where needed, and returns the URIs of the deleted ones. */
        @JvmStatic
        @Throws(IOException::class)
        suspend fun deleteFiles(handler: MediaFileHandler, uris: ArrayList<Uri>): List<String> {
            // Both casts need an instance from the Context/MainActivity constructor.
            val activity = handler.activity as MainActivity
            val contentResolver = (handler.context as Context).contentResolver

            // Collects URIs that count as deleted, in input order, followed by any URIs approved
            // in the batch request.
            val deleted = ArrayList<Uri>()
            // Only filled on Android R and later, where a SecurityException defers the URI to one
            // user prompt instead of failing.
            val trashableRequests = ArrayList<Uri>()

            for (uri in uris) {
                // A missing file counts as deleted, a file that exists but can't be removed is
                // skipped, and a URI without a path is skipped.
                if (uri.scheme == "file") {
                    val path = uri.path ?: continue
                    val file = File(path)
                    if (file.exists() && !file.delete()) {
                        continue
                    }
                    deleted.add(uri)
                    continue
                }
                try {
                    // A zero-row delete still counts as done when getMetadata reports the item
                    // gone or trashed. For example, a URI already removed by another app returns 0
                    // rows and null metadata, so it is added to deleted.
                    if (contentResolver.delete(uri, null, null) <= 0 && handler.getMetadata(uri) != null) {
                        continue
                    }
                    deleted.add(uri)
                } catch (e: SecurityException) {
                    val sdk = Build.VERSION.SDK_INT
                    if (sdk >= Build.VERSION_CODES.R) {
                        // collected into a single delete request below
                        trashableRequests.add(uri)
                        continue
                    }
                    // Below Q the SecurityException ends the whole call with a SaveException. On Q
                    // this happens too unless the exception can be recovered through a user
                    // prompt.
                    if (sdk != Build.VERSION_CODES.Q || e !is RecoverableSecurityException) {
                        throw SaveException("Not allowed to delete $uri", e)
                    }
                    // On Q each protected URI gets its own prompt. The delete is retried only
                    // after the user approves, and it counts only if that retry removes at least
                    // one row.
                    val intentSender = e.userAction.actionIntent.intentSender
                    if (activity.awaitIntentSenderResult(intentSender) &&
                        contentResolver.delete(uri, null, null) > 0
                    ) {
                        deleted.add(uri)
                    }
                }
            }

            if (trashableRequests.isNotEmpty()) {
                // One system prompt covers every deferred URI. If the user approves, all of them
                // are treated as deleted without re-checking each one.
                val intentSender = MediaStore.createDeleteRequest(contentResolver, trashableRequests).intentSender
                if (activity.awaitIntentSenderResult(intentSender)) {
                    deleted.addAll(trashableRequests)
                }
            }

            // Returns strings so the result can pass straight back through the channel.
            return deleted.map { it.toString() }
        }

        /** Lets the user choose a folder and returns its tree document id, or null if none was chosen. */
        @JvmStatic
        suspend fun pickFolder(handler: MediaFileHandler): String? {
            // Opening the tree picker needs a MainActivity that can await activity results.
            val documentsTree = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                // open the Download folder by default
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    putExtra(
                        DocumentsContract.EXTRA_INITIAL_URI,
                        DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents",
                            "primary:${Environment.DIRECTORY_DOWNLOADS}"
                        )
                    )
                }
            }

            // A device without a document-tree picker surfaces as NoActivityException instead of
            // the platform exception.
            val picked = try {
                (handler.activity as MainActivity).awaitActivityResultIntent(documentsTree)
            } catch (e: ActivityNotFoundException) {
                throw NoActivityException(e)
            }

            // A cancelled picker or a result without data returns null. Otherwise the tree id is
            // the provider's document id, such as "primary:Download" for the default folder.
            val treeUri = picked?.data ?: return null
            return DocumentsContract.getTreeDocumentId(treeUri)
        }

        /** Requests the permissions the app needs on this Android version. */
        @JvmStatic
        suspend fun MediaFileHandler.requestPermissions() {
            // The list depends on the API level: API 28 asks only for storage, 29 to 32 ask for
            // nothing, and 33 and later ask only for notifications.
            val allPermissions = buildList {
                val sdk = Build.VERSION.SDK_INT
                if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                    add("android.permission.POST_NOTIFICATIONS")
                }
                if (sdk < Build.VERSION_CODES.Q) {
                    add("android.permission.WRITE_EXTERNAL_STORAGE")
                }
            }
            // Returns early so no empty permission dialog is requested on API 29 to 32.
            if (allPermissions.isEmpty()) {
                return
            }
            (activity as MainActivity).awaitPermissionRequest(allPermissions)

            // Only a storage denial fails the call. A notification denial is ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                (context as Context).checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
            ) {
                // The grant is checked again after the request, so a storage permission already
                // granted earlier also passes.
                throw SaveException("Storage permission denied", null)
            }
        }

        /** Reads the "uri" arg, throwing an [IllegalArgumentException] if it's missing. */
        @JvmStatic
        fun MediaFileHandler.readUriArg(call: Params): String {
            // A present value that is not a String throws ClassCastException instead of the
            // missing-argument error.
            return call.argument("uri") as String?
                ?: throw IllegalArgumentException("Missing argument: uri")
        }

        /** Reads the given string arg, throwing an [IllegalArgumentException] if it's missing. */
        @JvmStatic
        fun MediaFileHandler.readStringArg(call: Params, arg: String): String {
            // Same contract as readUriArg, but the error names the argument that was asked for.
            return call.argument(arg) as String?
                ?: throw IllegalArgumentException("Missing argument: ".plus(arg))
        }

        /** Reads the given String URI array arg, throwing an [IllegalArgumentException] if it's missing. */
        @JvmStatic
        fun MediaFileHandler.readUrisArg(call: Params): ArrayList<Uri> {
            // The unchecked cast is not verified per element, so a list holding non-strings fails
            // inside the mapping below.
            @Suppress("UNCHECKED_CAST")
            val uris = call.argument("uris") as List<String>?
                ?: throw IllegalArgumentException("Missing argument: uris")
            // The list is pre-sized, and each string is parsed without validation, so malformed
            // text still yields a Uri.
            return uris.mapTo(ArrayList(uris.size)) { Uri.parse(it) }
        }

        /**
         * Linear scan used by getTintList. An empty array returns false.
         */
        @JvmStatic
        fun arrayContains(array: IntArray, value: Int): Boolean {
            for (item in array) {
                if (item == value) {
                    return true
                }
            }
            return false
        }

        /**
         * Builds the tint used by button backgrounds. The highlight colour is composited over
         * baseColor for the pressed and focused states.
         */
        @JvmStatic
        fun createButtonColorStateList(context: Context, baseColor: Int): ColorStateList {
            val highlight = ThemeColorUtils.getThemeColor(context, R.attr.colorControlHighlight)
            val disabled = ThemeColorUtils.getDisabledThemeColor(context, R.attr.colorButtonNormal)
            val pressed = ColorBlend.composite(highlight, baseColor)
            val focused = ColorBlend.composite(highlight, baseColor)
            // ColorStateList uses the first spec that matches, so the order sets priority:
            // disabled before pressed before focused, with baseColor paired with the last spec.
            return ColorStateList(
                arrayOf(
                    ThemeColorUtils.DISABLED_STATE,
                    ThemeColorUtils.PRESSED_STATE,
                    ThemeColorUtils.FOCUSED_STATE,
                    ThemeColorUtils.EMPTY_STATE
                ),
                intArrayOf(disabled, pressed, focused, baseColor)
            )
        }

        /** Converts the "formats" array of a media info object into maps for the Flutter side. */
        @JvmStatic
        fun parseFormats(json: JSONObject): List<Map<String, Any?>> {
            // A missing or non-array "formats" gives an empty list, and entries that are not
            // objects are dropped.
            val formats = json.optJSONArray("formats")?.let { jsonObjects(it) } ?: emptyList()
            return formats.map { format ->
                mapOf(
                    "formatId" to optString(format, "format_id"),
                    "ext" to optString(format, "ext"),
                    "width" to optPositiveInt(format, "width"),
                    "height" to optPositiveInt(format, "height"),
                    "fps" to optPositiveInt(format, "fps"),
                    "vcodec" to optString(format, "vcodec"),
                    "acodec" to optString(format, "acodec"),
                    "fileSize" to (optPositiveLong(format, "filesize") ?: optPositiveLong(format, "filesize_approx")),
                    "note" to optString(format, "format_note")
                )
            }
        }

        /**
         * Builds the three-layer drawable that a rating bar draws, using stars rasterised at the
         * pixel size of sizeRes.
         */
        @JvmStatic
        fun createStarRatingDrawable(resolver: DrawableResolver, context: Context, sizeRes: Int): LayerDrawable {
            val size = context.resources.getDimensionPixelSize(sizeRes)
            val star = resolver.getDrawable(context, R.drawable.abc_star_black_48dp)
            val halfStar = resolver.getDrawable(context, R.drawable.abc_star_half_black_48dp)

            val starBackground: BitmapDrawable
            val tiledStar: BitmapDrawable
            // A star bitmap already at the target size is reused as the background. The tiled
            // layer wraps the same bitmap in a new drawable, so setting its tile mode leaves the
            // background unchanged.
            if (star is BitmapDrawable && star.intrinsicWidth == size && star.intrinsicHeight == size) {
                starBackground = star
                tiledStar = BitmapDrawable(star.bitmap)
            } else {
                // Any other star drawable is drawn once into a size-by-size ARGB bitmap, which
                // both layers then share. A null drawable throws at the !! below.
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                star!!.setBounds(0, 0, size, size)
                star.draw(canvas)
                starBackground = BitmapDrawable(bitmap)
                tiledStar = BitmapDrawable(bitmap)
            }
            // Horizontal repeat makes the progress layer show one star per size pixels of width.
            tiledStar.setTileModeX(Shader.TileMode.REPEAT)

            val halfStarDrawable: BitmapDrawable
            // The half star gets the same reuse-or-rasterise treatment but is never tiled.
            if (halfStar is BitmapDrawable && halfStar.intrinsicWidth == size && halfStar.intrinsicHeight == size) {
                halfStarDrawable = halfStar
            } else {
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                halfStar!!.setBounds(0, 0, size, size)
                halfStar.draw(canvas)
                halfStarDrawable = BitmapDrawable(bitmap)
            }

            val layers = LayerDrawable(arrayOf<Drawable>(starBackground, halfStarDrawable, tiledStar))
            // These ids let a progress-style view find the background, secondary-progress and
            // progress layers.
            layers.setId(0, android.R.id.background)
            layers.setId(1, android.R.id.secondaryProgress)
            layers.setId(2, android.R.id.progress)
            return layers
        }

        /** Returns the non-null objects of the given array. */
        @JvmStatic
        fun jsonObjects(array: JSONArray): ArrayList<JSONObject> {
            // optJSONObject returns null for JSON null and for non-object entries, so only real
            // objects are kept.
            val list = ArrayList<JSONObject>()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index)
                if (item != null) {
                    list.add(item)
                }
            }
            return list
        }

        @JvmStatic
        fun optPositiveInt(json: JSONObject, key: String): Int? {
            // Only numeric values count, and they are truncated before the check. For example, fps
            // 29.97 gives 29, while "30" as a string, 0 or -1 gives null.
            return (json.opt(key) as? Number)?.toInt()?.takeIf { it > 0 }
        }

        @JvmStatic
        fun optPositiveLong(json: JSONObject, key: String): Long? {
            // Same rules as optPositiveInt, but with a Long so large file sizes don't overflow.
            return (json.opt(key) as? Number)?.toLong()?.takeIf { it > 0L }
        }

        @JvmStatic
        fun applyColorFilter(drawable: Drawable, color: Int, mode: PorterDuff.Mode?) {
            // The drawable is mutated when allowed, so the filter doesn't spread to other
            // drawables that share its constant state.
            var target = drawable
            if (DrawableSafety.canMutate(target)) {
                target = target.mutate()
            }
            // A null mode falls back to the tint manager's default mode.
            val tintMode = mode ?: DrawableTintManager.DEFAULT_MODE
            // Holds the DrawableTintManager class lock while the filter is looked up, serialising
            // with any code that takes the same lock.
            val filter = synchronized(DrawableTintManager::class.java) {
                DrawableResolver.getPorterDuffColorFilter(color, tintMode)
            }
            target.setColorFilter(filter)
        }

        @JvmStatic
        fun optString(json: JSONObject, key: String): String? {
            // isNull is true for a missing key and for JSON null, so both give null. Other values
            // are stringified, for example 137 gives "137".
            if (!json.isNull(key)) {
                val value = json.opt(key)
                if (value != null) {
                    return value.toString()
                }
            }
            return null
        }
    }

    /**
     * Listening again first runs onCancel, so a second subscription does not leave two observers
     * registered.
     */
    override fun onListen(events: EventStream) {
        if (kind == 2) {
            onCancel()
            // The observer is bound to a main-looper Handler, so change callbacks arrive on the
            // main thread.
            val obs = MediaObserver(events, Handler(Looper.getMainLooper()), 2)
            (context as Context).contentResolver.registerContentObserver(
                MediaStore.Files.getContentUri("external"),
                /* notifyForDescendants */
                true,
                obs
            )
            // Kept so onCancel can unregister this exact observer.
            listener = obs
        } else {
            // Other kinds only remember the stream and register nothing.
            listener = events
        }
    }

    /**
     * Each name is mapped to a work object and launched on scope, so this returns before the work
     * finishes. The work answers through result later, and unknown names get notImplemented at
     * once.
     */
    override fun onMethodCall(call: Params, result: ChannelResult) {
        if (kind == 2) {//media store
            when (call.method as String) {
                "queryFiles" -> runFileCall(result, MediaCallWork(call, this, null))
                "thumbnail" -> runFileCall(result, MediaCallWork(this, call, null))
                "openFile" -> runFileCall(result, FileCallWork(this, call, null, 0))
                "shareFiles" -> runFileCall(result, FileCallWork(this, call, null, 1))
                "deleteFiles" -> runFileCall(result, FileCallWork(this, call, null, 2))
                "pickFolder" -> runFileCall(result, HandlerWork(this, null, 1))
                else -> result.notImplemented()
            }
        } else {//download manager
            // Every non-2 kind lands here, including the tinting and listener-set kinds, whose
            // scope is not a CoroutineScope.
            when (call.method as String) {
                "init" -> runDownloadCall(result, HandlerWork(this, null, 2))
                "updateEngine" -> runDownloadCall(result, EngineUpdateWork(call, this, null))
                "fetchInfo" -> runDownloadCall(result, DownloadCallWork(this, call, null, 0))
                "takeFinishedDownloads" -> runDownloadCall(result, FinishedDownloadsWork(this, null))
                "startDownload" -> runDownloadCall(result, StartDownloadWork(this, call, null))
                "cancelDownload" -> runDownloadCall(result, DownloadCallWork(this, call, null, 1))
                else -> result.notImplemented()
            }
        }
    }

    /** Returns the tint list for the given drawable resource, or null if it isn't tinted. */
    fun getTintList(context: Context, resId: Int): ColorStateList? {
        // Fixed resources are checked one by one before the array lookups. The array lookups cast
        // activity, stateListIds and listener to IntArray, so they only work on the no-arg
        // instance.
        if (resId == R.drawable.abc_edit_text_material) {
            return Compat.loadColorStateList(context, R.color.abc_tint_edittext)
        }
        if (resId == R.drawable.abc_switch_track_mtrl_alpha) {
            return Compat.loadColorStateList(context, R.color.abc_tint_switch_track)
        }
        if (resId == R.drawable.abc_switch_thumb_material) {
            val thumbColors = ThemeColorUtils.getThemeColorStateList(context, R.attr.colorSwitchThumbNormal)
            val states: Array<IntArray>
            val colors: IntArray
            // With a stateful thumb list, the disabled colour comes from that list and the normal
            // colour is its default. Otherwise both are read from the colorSwitchThumbNormal theme
            // attribute.
            if (thumbColors != null && thumbColors.isStateful) {
                states = arrayOf(
                    ThemeColorUtils.DISABLED_STATE,
                    ThemeColorUtils.CHECKED_STATE,
                    ThemeColorUtils.EMPTY_STATE
                )
                colors = intArrayOf(
                    thumbColors.getColorForState(ThemeColorUtils.DISABLED_STATE, 0),
                    ThemeColorUtils.getThemeColor(context, R.attr.colorControlActivated),
                    thumbColors.defaultColor
                )
            } else {
                states = arrayOf(
                    ThemeColorUtils.DISABLED_STATE,
                    ThemeColorUtils.CHECKED_STATE,
                    ThemeColorUtils.EMPTY_STATE
                )
                colors = intArrayOf(
                    ThemeColorUtils.getDisabledThemeColor(context, R.attr.colorSwitchThumbNormal),
                    ThemeColorUtils.getThemeColor(context, R.attr.colorControlActivated),
                    ThemeColorUtils.getThemeColor(context, R.attr.colorSwitchThumbNormal)
                )
            }
            return ColorStateList(states, colors)
        }
        if (resId == R.drawable.abc_btn_default_mtrl_shape) {
            return createButtonColorStateList(context, ThemeColorUtils.getThemeColor(context, R.attr.colorButtonNormal))
        }
        if (resId == R.drawable.abc_btn_borderless_material) {
            // A zero base colour gives borderless buttons a transparent resting tint, while
            // pressed and focused still show the highlight.
            return createButtonColorStateList(context, 0)
        }
        if (resId == R.drawable.abc_btn_colored_material) {
            return createButtonColorStateList(context, ThemeColorUtils.getThemeColor(context, R.attr.colorAccent))
        }
        // The two spinner resources skip the array searches and get the spinner tint at the end.
        if (resId != R.drawable.abc_spinner_mtrl_am_alpha && resId != R.drawable.abc_spinner_textfield_background_material) {
            if (arrayContains(activity as IntArray, resId)) {
                return ThemeColorUtils.getThemeColorStateList(context, R.attr.colorControlNormal)
            }
            if (arrayContains(stateListIds as IntArray, resId)) {
                return Compat.loadColorStateList(context, R.color.abc_tint_default)
            }
            if (arrayContains(listener as IntArray, resId)) {
                return Compat.loadColorStateList(context, R.color.abc_tint_btn_checkable)
            }
            if (resId == R.drawable.abc_seekbar_thumb_material) {
                return Compat.loadColorStateList(context, R.color.abc_tint_seek_thumb)
            }
            // A resource in none of the groups gets null, meaning no tint.
            return null
        }
        return Compat.loadColorStateList(context, R.color.abc_tint_spinner)
    }

    /**
     * Returns true when at least one pending set had a callback for requestCode.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        var handled = false
        @Suppress("UNCHECKED_CAST")
        for (pending in HashSet(scope as HashSet<PendingResults>)) { // iterate over a copy
            val callbacks = pending.callbacks
            if (callbacks.containsKey(requestCode)) {
                // On RESULT_OK the processed text is read from data, which must then be non-null.
                // Any other result code answers with null.
                val text = if (resultCode == Activity.RESULT_OK) {
                    data!!.getStringExtra(Intent.EXTRA_PROCESS_TEXT)
                } else {
                    null
                }
                (callbacks.remove(requestCode) as ChannelResult).success(text)
                handled = true
            }
        }
        return handled
    }

    override fun onCancel() {
        // Only kind 2 has a content observer to unregister. Every kind clears listener so events
        // stop being sent.
        if (kind == 2) {
            val obs = listener as MediaObserver?
            if (obs != null) (context as Context).contentResolver.unregisterContentObserver(obs)
            listener = null
        } else {
            listener = null
        }
    }

    /** Returns the name, size and MIME type of the given file, or null if it is missing or trashed. */
    @Throws(IOException::class)
    fun getMetadata(uri: Uri): Map<String, Any?>? {
        // Needs the call-handler instance, whose context is a Context.
        val context = context as Context

        // for files
        if (uri.scheme == "file") {
            val path = uri.path
            if (path != null) {
                val file = File(path)
                // isFile is false for a missing path and for a directory, and both give null.
                if (!file.isFile) return null

                return buildMap {
                    put("uri", uri.toString())
                    put("name", file.name)
                    put("size", file.length())
                    put("mimeType", MediaSaver.mimeTypeOf(file))
                }
            }
            return null
        }

        // for content URI
        val supportsTrashed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        // The trash column is only requested where the platform supports it, which keeps its index
        // at 3 in that case.
        val projection = arrayOf(
            "_display_name",
            "_size",
            "mime_type",
            if (supportsTrashed) "is_trashed" else null
        ).filterNotNull().toTypedArray()

        try {
            // A null cursor or an empty one gives null. An empty cursor falls through to the final
            // return.
            val cursor = context.contentResolver.query(uri, projection, null, null, null) ?: return null
            cursor.use {
                if (it.moveToFirst()) {
                    // Explicitly try to open it to see if it's really accessible
                    try {
                        // Opening the file catches rows that still exist in the index after the
                        // file itself is gone. A FileNotFoundException then counts as missing.
                        val descriptor = context.contentResolver.openFileDescriptor(uri, "r") ?: return null
                        descriptor.close()
                    } catch (e: FileNotFoundException) {
                        return null
                    } catch (e: SecurityException) {
                        // The file exists but can't be opened; its metadata is still read.
                    }

                    if (supportsTrashed) {
                        val trashedIndex = 3
                        if (it.getInt(trashedIndex) == 1) {
                            return null // It's in the trash, so it's effectively "missing" for the user
                        }
                    }

                    return buildMap {
                        put("uri", uri.toString())
                        put("name", it.getString(0))
                        // A size of 0 becomes null in the map, so the caller cannot tell an empty
                        // file from an unknown size.
                        put("size", it.getLong(1).takeIf { size -> size > 0 })
                        put("mimeType", it.getString(2))
                    }
                }
            }
        } catch (e: SecurityException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }

        return null
    }

    /**
     * Needs a call-handler instance, because scope must be the CoroutineScope. The download and
     * file variants differ only in the mode given to CallRunner.
     */
    fun runDownloadCall(result: ChannelResult, work: CallBlock) {
        (scope as CoroutineScope).launch(block = CallRunner(result, work, null, 1))
    }

    /**
     * Launches on the same main-thread scope as runDownloadCall, with CallRunner mode 0 for
     * media-store calls.
     */
    fun runFileCall(result: ChannelResult, work: CallBlock) {
        (scope as CoroutineScope).launch(block = CallRunner(result, work, null, 0))
    }
}
