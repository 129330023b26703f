/*
 * Hosts the app's Flutter screen and turns Android's callback-based activity results and
 * permission requests into suspend calls. Each await method takes the next request code on the
 * main thread, stores a CompletableDeferred under it in one of three maps, and then starts the
 * request. The matching result callback removes that entry and completes it, which resumes the
 * caller. onCreate passes the two media handlers and the link handler to join by name before it
 * handles the launch intent. onDestroy completes every remaining entry, so no caller is left
 * suspended.
 */
package com.nortalix.magpie

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.DownloadEvents
import unnamed.IntentHandler
import unnamed.MediaFileHandler
import unnamed.Params
import unnamed.PermissionRequest
import unnamed.FlutterActivity

class MainActivity : FlutterActivity() {
    val intentHandler = IntentHandler()
    var mediaHandler: MediaFileHandler? = null
    var downloadHandler: MediaFileHandler? = null
    @JvmField val pendingPermissionResults = mutableMapOf<Int, CompletableDeferred<Unit>>()
    @JvmField val pendingBooleanResults = mutableMapOf<Int, CompletableDeferred<Boolean>>()
    @JvmField val pendingIntentResults = mutableMapOf<Int, CompletableDeferred<Intent?>>()
    /**
     * One counter serves all three maps, so a code names at most one pending request; the await
     * methods read and bump it only on the main thread, so two requests never draw the same code.
     */
    @JvmField var nextRequestCode = 1
    var secondaryIntentHandler: IntentHandler? = null
    var launchHelper: Params? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mediaHandler = MediaFileHandler(this, this, 2).also { join("media", it) }
        downloadHandler = MediaFileHandler(this, this, 3).also { join("downloads", it) }
        DownloadEvents.handler = downloadHandler
        join("links", intentHandler)
        // Handles the intent only on a fresh start, since a recreated activity already handled it
        // in its first onCreate; later intents arrive through onNewIntent.
        if (savedInstanceState == null) {
            intentHandler.handle(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intentHandler.handle(intent)
    }

    override fun onDestroy() {
        // Resume every caller still waiting on a request before the activity goes away.
        pendingPermissionResults.values.forEach { it.complete(Unit) }
        pendingPermissionResults.clear()
        pendingBooleanResults.values.forEach { it.complete(false) }
        pendingBooleanResults.clear()
        pendingIntentResults.values.forEach { it.complete(null) }
        pendingIntentResults.clear()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A code sits in at most one map, so at most one of these lines finds an entry; for
        // example, a cancelled intent-sender request yields false and a cancelled activity request
        // yields null.
        pendingBooleanResults.remove(requestCode)?.complete(resultCode == RESULT_OK)
        pendingIntentResults.remove(requestCode)?.complete(if (resultCode == RESULT_OK) data else null)
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        pendingPermissionResults.remove(requestCode)?.complete(Unit)
    }

    suspend fun awaitIntentSenderResult(sender: IntentSender): Boolean {
        val result = withContext(Dispatchers.Main) {
            val requestCode = nextRequestCode++
            val deferred = CompletableDeferred<Boolean>()
            pendingBooleanResults[requestCode] = deferred
            try {
                // If sending throws, the entry is removed and the block yields null, so the caller
                // gets false at once instead of waiting forever.
                startIntentSenderForResult(sender, requestCode, null, 0, 0, 0)
                deferred
            } catch (e: IntentSender.SendIntentException) {
                pendingBooleanResults.remove(requestCode)
                null
            }
        } ?: return false
        // Awaited outside withContext, so the main thread stays free to deliver onActivityResult.
        return result.await()
    }

    suspend fun awaitActivityResultIntent(intent: Intent): Intent? {
        val result = withContext(Dispatchers.Main) {
            val requestCode = nextRequestCode++
            val deferred = CompletableDeferred<Intent?>()
            pendingIntentResults[requestCode] = deferred
            try {
                startActivityForResult(intent, requestCode)
                deferred
            } catch (e: ActivityNotFoundException) {
                pendingIntentResults.remove(requestCode)
                null
            }
        } ?: return null
        return result.await()
    }

    suspend fun awaitPermissionRequest(permissions: PermissionRequest) {
        val result = withContext(Dispatchers.Main) {
            val requestCode = nextRequestCode++
            val deferred = CompletableDeferred<Unit>()
            pendingPermissionResults[requestCode] = deferred
            try {
                // Completion carries no grant data, so the caller learns only that the request
                // ended.
                requestPermissions(permissions.toTypedArray(), requestCode)
                deferred
            } catch (e: IllegalArgumentException) {
                pendingPermissionResults.remove(requestCode)
                null
            }
        }
        // Null after a rejected request, so the function returns without suspending.
        result?.await()
    }
}
