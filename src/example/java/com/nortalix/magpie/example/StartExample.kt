// The start example: plays the hosts' part and no more. It starts MainActivity under Robolectric
// (the Android host), registers the media-provider stand-in, and does what the Flutter engine and
// the Android system would: it delivers calls, listens on streams, shares links, answers the
// permission request, the folder picker and the delete confirmation, and runs the services that the
// app starts. Every answer, event, started activity and prompt is printed as one line.
package com.nortalix.magpie.example

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import com.nortalix.magpie.MainActivity
import com.nortalix.magpie.engine.DownloadService
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import unnamed.ChannelResult
import unnamed.EventStream
import unnamed.MediaProviderStandIn
import unnamed.MediaSaver

/** The answer to one call, once it has come. */
class Answer(val channel: String, val method: String) {
    /**
     * Set last in finish, after value or error, so a thread that reads done as true through this
     * volatile field also sees those fields.
     */
    @Volatile var done = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false
}

/**
 * Drives one MainActivity and at most one DownloadService under Robolectric, and passes every
 * printed line to out, which is println by default.
 */
class Host(private val out: (String) -> Unit = ::println) {
    val app = RuntimeEnvironment.getApplication()
    /**
     * Registered under the authority "media", so MediaStore content URIs resolve to this provider.
     */
    val provider: MediaProviderStandIn = Robolectric.setupContentProvider(MediaProviderStandIn::class.java, "media")
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * Null while no service runs; step creates it on the first started-service intent and clears
     * it again once the service stops itself.
     */
    var service: ServiceController<DownloadService>? = null
    /**
     * Counts up across all start commands, so each startCommand gets a new id: 1, 2, 3 and so on.
     */
    private var startId = 0
    val events = ArrayList<Pair<String, Any?>>()
    val activities = ArrayList<Intent>()
    private val answers = ArrayList<Answer>()
    /**
     * Stream names to listen on again after start or recreate, because the new activity instance
     * has its own eventChannels; the set keeps each name once, in first-listened order.
     */
    private val listening = LinkedHashSet<String>()
    var permissionRequest: ShadowActivity.PermissionsRequest? = null
    private var permissionIntent: Intent? = null
    var picker: ShadowActivity.IntentForResult? = null
    var confirmation: ShadowActivity.IntentSenderRequest? = null
    /**
     * The shadow keeps returning the last request, so the one already handled is kept here and
     * compared by identity to avoid prompting twice.
     */
    private var seenPermission: Any? = null
    private var seenConfirmation: Any? = null

    /** Starts the activity, with a link shared to it when [link] is given. */
    fun start(link: String? = null) {
        // A later start shuts the previous activity down before a new one is built in its place.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        val intent = if (link == null) Intent(Intent.ACTION_MAIN) else sendIntent(link)
        // setup takes the activity through create, start and resume, so its channels exist before
        // listen or call looks them up.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
        listening.forEach { listen(it) }
        step()
    }

    fun recreate() {
        controller.recreate()
        listening.forEach { listen(it) }
        step()
    }

    private fun sendIntent(link: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)

    fun share(link: String) {
        controller.newIntent(sendIntent(link))
        step()
    }

    /**
     * The answer may arrive during a later step; error() throws when the activity has no handler
     * under that channel name.
     */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Answer {
        val answer = Answer(channel, method)
        answers.add(answer)
        val handler = activity.methodChannels[channel] ?: error("No channel $channel")
        handler.onMethodCall(unnamed.Params(method, arguments), object : ChannelResult {
            override fun success(result: Any?) = finish { answer.value = result }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                finish { answer.error = "$errorCode: $errorMessage" }

            override fun notImplemented() = finish { answer.notImplemented = true }

            private fun finish(set: () -> Unit) {
                set()
                answer.done = true
                // An error wins over notImplemented, and a success prints its value through json.
                out(when {
                    answer.error != null -> "error $channel $method: ${answer.error}"
                    answer.notImplemented -> "notImplemented $channel $method"
                    else -> "answer $channel $method: ${json(answer.value)}"
                })
            }
        })
        return answer
    }

    /** Runs the hosts until [answer] has come or the user is asked something. */
    fun await(answer: Answer, seconds: Int = 120): Answer {
        // Prompts seen before the wait; the wait also ends when any of them changes, for example
        // when the picker goes from null to a request, and then the answer may still be undone.
        val prompts = listOf(permissionRequest, picker, confirmation)
        runUntil(seconds) { answer.done || listOf(permissionRequest, picker, confirmation) != prompts }
        return answer
    }

    /** After a prompt is answered: runs the hosts until every call has its answer or the user is asked again. */
    fun awaitAnswers() = runUntil(120) { answers.all { it.done } || listOf(permissionRequest, picker, confirmation).any { it != null } }

    fun runUntil(seconds: Int, condition: () -> Boolean): Boolean {
        // The multiplication is done in Long: 120 seconds is 120,000,000,000 ns, which is beyond
        // the Int range.
        val deadline = System.nanoTime() + seconds * 1_000_000_000L
        while (System.nanoTime() < deadline) {
            // Each pass steps the hosts before testing the condition, then sleeps 20 ms; false
            // means the deadline passed first.
            step()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun listen(channel: String) {
        listening.add(channel)
        val handler = activity.eventChannels[channel] ?: error("No stream $channel")
        handler.onListen(object : EventStream {
            override fun success(event: Any?) {
                events.add(channel to event)
                out("event $channel: ${json(event)}")
            }
        })
    }

    fun cancel(channel: String) {
        listening.remove(channel)
        activity.eventChannels[channel]?.onCancel()
    }

    fun answerPermission(granted: Boolean) {
        // The IllegalStateException thrown by error() is caught by the command loop and printed as
        // "host: No permission request".
        val request = permissionRequest ?: error("No permission request")
        permissionRequest = null
        val names = request.requestedPermissions
        // All requested names are granted or denied together.
        if (granted) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        // As on a device, a denied POST_NOTIFICATIONS turns the app's notifications off.
        if (Manifest.permission.POST_NOTIFICATIONS in names) shadowOf(notificationManager).setNotificationsEnabled(granted)
        deliverPermissions(request)
        step()
    }

    /** Hands the permission states to the activity through its result path, as the system's prompt does. */
    private fun deliverPermissions(request: ShadowActivity.PermissionsRequest) {
        val names = request.requestedPermissions
        // Each result is the state after the grant or deny: granting only CAMERA, for example,
        // gives one entry equal to PERMISSION_GRANTED.
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { app.checkSelfPermission(names[it]) })
        // Needs the ACTION_REQUEST_PERMISSIONS intent that step took from the started activities;
        // without it, error() throws.
        shadowOf(activity).receiveResult(permissionIntent ?: error("No permission prompt"), Activity.RESULT_OK, data)
    }

    /** Puts a file of this machine into the media store, owned by [owner] when given, as another app's file. */
    fun add(path: String, owner: String?): Uri {
        val file = File(path)
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, MediaSaver.mimeTypeOf(file))
            put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, owner)
        }
        // The row goes into the external files collection; a null owner is stored as a null column
        // value.
        val uri = app.contentResolver.insert(MediaStore.Files.getContentUri("external"), values)!!
        // The file's bytes are copied into the new row through the provider's output stream.
        app.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        step()
        return uri
    }

    /** Answers the folder picker with the tree of [documentId], or cancels it when null. */
    fun pick(documentId: String?) {
        val request = picker ?: error("No picker")
        picker = null
        // A null id gives no tree, so the activity gets RESULT_CANCELED with no data.
        val tree = documentId?.let { DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", it) }
        shadowOf(activity).receiveResult(request.intent, if (tree != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, tree?.let { Intent().setData(it) })
        step()
    }

    /** Answers the delete confirmation; yes deletes the files, as the system would. */
    fun confirm(yes: Boolean) {
        val request = confirmation ?: error("No confirmation")
        confirmation = null
        // The files are deleted before the result is delivered, so the activity sees them gone
        // when it handles RESULT_OK.
        if (yes) provider.confirmDeleteRequest()
        shadowOf(activity).callOnActivityResult(request.requestCode, if (yes) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        step()
    }

    val notificationManager: NotificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    fun notifications(): List<Notification> = shadowOf(notificationManager).allNotifications

    /**
     * The time up to which the main looper was last advanced.
     */
    private var clock = System.nanoTime()

    /** One pass of the hosts: the main looper, the services started, the activities and prompts. */
    fun step() {
        // The system clock follows the real time that passed.
        val now = System.nanoTime()
        // The looper is advanced by the time since the last step, for example 20 ms, which runs
        // the tasks posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
        clock = now
        // Drains every started-service intent into the one controller, idling the main looper
        // after each start so the work it posts runs.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(DownloadService::class.java, intent).create().also {
                service = it
                out("service started")
            }
            controller.withIntent(intent).startCommand(0, ++startId)
            shadowOf(Looper.getMainLooper()).idle()
        }
        service?.let {
            // Only a stopSelf ends the service here; it is destroyed and cleared so the next
            // intent builds a new one.
            if (shadowOf(it.get()).isStoppedBySelf) {
                it.destroy()
                service = null
                out("service stopped")
            }
        }
        // Before start, only the looper and services are stepped.
        if (!::controller.isInitialized) return
        val shadow = shadowOf(activity)
        while (true) {
            val intent = shadow.nextStartedActivity ?: break
            // A permission request shows as the prompt below.
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                // Kept only for deliverPermissions and not listed as an activity; the prompt
                // itself comes from lastRequestedPermission.
                permissionIntent = intent
                continue
            }
            activities.add(intent)
            out("activity: ${describe(intent)}")
        }
        // Only an OPEN_DOCUMENT_TREE request becomes the picker; any other for-result start taken
        // here is not recorded.
        shadow.nextStartedActivityForResult?.takeIf { it.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE }?.let {
            picker = it
            out("picker: ${it.intent.action}")
        }
        shadow.lastRequestedPermission?.takeIf { it !== seenPermission }?.let {
            seenPermission = it
            // Permissions already granted are answered at once, with no prompt, as the system does.
            if (it.requestedPermissions.all { name -> app.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED }) {
                deliverPermissions(it)
            } else {
                permissionRequest = it
                out("permission request: ${it.requestedPermissions.joinToString()}")
            }
        }
        shadow.lastIntentSenderRequest?.takeIf { it !== seenConfirmation }?.let {
            seenConfirmation = it
            confirmation = it
            out("confirmation: delete request")
        }
    }

    /**
     * True while any call is unanswered or the service still runs.
     */
    fun pendingWork() = answers.any { !it.done } || service != null

    companion object {
        /**
         * Prints action, data, type, the nested EXTRA_INTENT in brackets, clip URIs from this
         * intent or the nested one, and the flags in hex; parts that are null are left out.
         */
        fun describe(intent: Intent): String {
            val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            val clip = intent.clipData ?: inner?.clipData
            return listOfNotNull(
                intent.action,
                intent.dataString,
                intent.type,
                inner?.let { "[${describe(it)}]" },
                clip?.let { c -> List(c.itemCount) { c.getItemAt(it).uri }.joinToString(prefix = "clip=") },
                "flags=0x" + Integer.toHexString(intent.flags),
            ).joinToString(" ")
        }

        /**
         * Strings are quoted and "\/" is turned back into "/", so a URI reads as written; byte
         * arrays print only their size, so 3 bytes print as "<3 bytes>".
         */
        fun json(value: Any?): String = when (value) {
            null -> "null"
            is ByteArray -> "\"<${value.size} bytes>\""
            is Map<*, *> -> value.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
            is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
            is String -> JSONObject.quote(value).replace("\\/", "/")
            else -> value.toString()
        }

        /**
         * Turns org.json values into Kotlin maps and lists, so call arguments reach the handlers
         * as plain Map and List values.
         */
        fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> List(value.length()) { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val host = Host()
        val lines = LinkedBlockingQueue<String>()
        // A daemon reader queues stdin lines and, once input ends, puts a NUL line that ends the
        // main loop.
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put("\u0000")
        }
        while (true) {
            val line = lines.poll(20, TimeUnit.MILLISECONDS)
            if (line == null) {
                // With no input, the hosts keep stepping once started, so the looper and the
                // service go on.
                if (started) host.step()
                continue
            }
            if (line == "\u0000") break
            try {
                command(host, line.trim())
            } catch (e: Exception) {
                println("host: ${e.message}")
            }
        }
        // After input ends, runs the hosts for up to 600 seconds until no call or service is left.
        host.runUntil(600) { !host.pendingWork() }
    }

    private fun command(host: Host, line: String) {
        // The limit of 4 keeps the JSON argument of call whole, even when it contains spaces.
        val words = line.split(Regex("\\s+"), limit = 4)
        // The first real command other than start starts the activity without a link; empty lines
        // and lines starting with # do not.
        if (words[0] != "start" && words[0].isNotEmpty() && !line.startsWith("#") && !started) {
            host.start()
            started = true
        }
        when (words[0]) {
            "" -> Unit
            "start" -> host.start(words.getOrNull(1)).also { started = true }
            "recreate" -> host.recreate()
            "share" -> host.share(words[1])
            "call" -> host.await(host.call(words[1], words[2], words.getOrNull(3)?.let { Host.plain(JSONObject(it)) as Map<String, Any?> }))
            "listen" -> host.listen(words[1])
            "add" -> println("added: ${host.add(words[1], words.getOrNull(2))}")
            "cancel" -> host.cancel(words[1])
            "grant", "deny" -> host.answerPermission(words[0] == "grant").also { host.awaitAnswers() }
            "pick" -> host.pick(words.getOrNull(1)).also { host.awaitAnswers() }
            "confirm" -> host.confirm(words[1] == "yes").also { host.awaitAnswers() }
            "wait" -> host.runUntil(words.getOrElse(1) { "600" }.toInt()) { !host.pendingWork() }
            "sleep" -> host.runUntil(words[1].toInt()) { false }
            "notifications" -> host.notifications().forEachIndexed { index, n ->
                val extras = n.extras
                // Prints the title, then " | " and the text, then each action's title in brackets.
                println("notification $index: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)}" +
                    n.actions.orEmpty().joinToString("") { " [${it.title}]" })
            }
            "tap" -> host.notifications()[words[1].toInt()].let { n ->
                (if (words.size > 2) n.actions[words[2].toInt()].actionIntent else n.contentIntent).send()
                host.step()
            }
            else -> if (!line.startsWith("#")) println("host: unknown command $line")
        }
    }

    /**
     * Set by the first start, whether explicit or implied.
     */
    private var started = false
}

fun main() {
    // Runs the example as a JUnit test, prints each failure's trace and exits with 0 only when it
    // succeeded.
    val result = JUnitCore.runClasses(StartExample::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
