/*
 * One suspend lambda that runs ten different tasks, chosen by kind. settings and argument carry
 * each task's inputs. invoke always clones the lambda through create and then runs invokeSuspend
 * once on the clone. The tasks are: comparing result levels; finishing a download (clearing its
 * state, saving its result, posting a notification and stopping the idle service); removing a
 * preference key; launching an intent sender, an activity or a permission request and returning a
 * deferred registered under a fresh request code; removing keys from, or clearing, a preference
 * store; starting an activity; starting the download service; and cancelling an active download.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineScope;

import android.app.Notification;
import android.app.Service;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.nortalix.magpie.MainActivity;
import com.nortalix.magpie.R;
import com.nortalix.magpie.engine.DownloadService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each kind casts settings and argument to its own types, as listed in create.
 */
public final class TaskContinuation extends SuspendLambda implements BooleanAction {
    // Selects which suspended block this instance runs.
    public final int kind;
    /**
     * create reassigns this field for kinds 0 and 6 so that it holds the receiver passed to
     * invoke.
     */
    public Object settings;
    public final Object argument;

    /**
     * Constructor used by kinds 1 to 5 and 7 to 9, which take both inputs up front.
     */
    public TaskContinuation(Object settings, Object argument, Continuation completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.settings = settings;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                // Kinds 0, 2, 3, 4, 5 and 9 return what invokeSuspend yields; kinds 1, 6, 7 and 8
                // discard it and return Unit.
                return ((TaskContinuation) create((Continuation) completion, (ResultWrapper) receiver)).invokeSuspend(unit);
            case 1:
                ((TaskContinuation) create((Continuation) completion, (CoroutineScope) receiver)).invokeSuspend(unit);
                return unit;
            case 2:
                return ((TaskContinuation) create((Continuation) completion, (CoroutineScope) receiver)).invokeSuspend(unit);
            case 3:
                return ((TaskContinuation) create((Continuation) completion, (CoroutineScope) receiver)).invokeSuspend(unit);
            case 4:
                return ((TaskContinuation) create((Continuation) completion, (CoroutineScope) receiver)).invokeSuspend(unit);
            case 5:
                return ((TaskContinuation) create((Continuation) completion, (CoroutineScope) receiver)).invokeSuspend(unit);
            case 6:
                ((TaskContinuation) create((Continuation) completion, (PreferenceStore) receiver)).invokeSuspend(unit);
                return unit;
            case 7:
                ((TaskContinuation) create((Continuation) completion, (CoroutineScope) receiver)).invokeSuspend(unit);
                return unit;
            case 8:
                ((TaskContinuation) create((Continuation) completion, (CoroutineScope) receiver)).invokeSuspend(unit);
                return unit;
            default:
                return ((TaskContinuation) create((Continuation) completion, (CoroutineScope) receiver)).invokeSuspend(unit);
        }
    }

    @Override
    public final Continuation create(Continuation completion, Object value) {
        Object argument = this.argument;
        switch (this.kind) {
            case 0: {
                // Kinds 0 and 6 take the receiver as settings, so the result to compare or the
                // store to change comes from the caller.
                TaskContinuation taskContinuation = new TaskContinuation((ResultWrapper) argument, completion, 0);
                taskContinuation.settings = value;
                return taskContinuation;
            }
            case 1:
                // For kinds 1 to 5 and 7 to 9, the copy gets the same settings and argument, and
                // the receiver is ignored.
                return new TaskContinuation((DownloadService) this.settings, (DownloadItem) argument, completion, 1);
            case 2:
                return new TaskContinuation((FileSourceHolder) this.settings, (String) argument, completion, 2);
            case 3:
                return new TaskContinuation((MainActivity) this.settings, (IntentSender) argument, completion, 3);
            case 4:
                return new TaskContinuation((MainActivity) this.settings, (Intent) argument, completion, 4);
            case 5:
                return new TaskContinuation((List) this.settings, (MainActivity) argument, completion, 5);
            case 6: {
                TaskContinuation taskContinuation = new TaskContinuation((List) argument, completion, 6);
                taskContinuation.settings = value;
                return taskContinuation;
            }
            case 7:
                return new TaskContinuation((MediaFileHandler) this.settings, (Intent) argument, completion, 7);
            case 8:
                return new TaskContinuation((MediaFileHandler) this.settings, (DownloadRequest) argument, completion, 8);
            default:
                return new TaskContinuation((MediaFileHandler) this.settings, (Params) argument, completion, 9);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            boolean answer = false;
            switch (this.kind) {
                case 0: {
                    ResultKt.throwOnFailure(result);
                    ResultWrapper resultWrapper = (ResultWrapper) this.settings;
                    // The result is true only when the receiver is a SuccessResult whose level is
                    // at most the argument's level. For example, levels 2 against 3 give true, and
                    // 4 against 3 give false.
                    if (resultWrapper instanceof SuccessResult && resultWrapper.level <= ((ResultWrapper) this.argument).level) {
                        answer = true;
                    }
                    return Boolean.valueOf(answer);
                }
                case 1: {
                    ResultKt.throwOnFailure(result);
                    DownloadService downloadService = (DownloadService) this.settings;
                    DownloadItem downloadItem = (DownloadItem) this.argument;
                    // The finished download is dropped, keyed by its request id, from the
                    // service's item map, its job map and the shared set of active ids.
                    downloadService.items.remove(downloadItem.request.id);
                    downloadService.jobs.remove(downloadItem.request.id);
                    DownloadService.activeIds.remove(downloadItem.request.id);
                    CoroutineFactory lock = CoroutineFactory.INSTANCE;
                    Map<String, Object> values = downloadItem.toMap();
                    // Saving runs inside a block synchronized on the CoroutineFactory singleton,
                    // so it is serialized with any other code that locks that same object.
                    synchronized (lock) {
                        Object idValue = values.get("id");
                        // Nothing is stored when the map has no String id.
                        String id = idValue instanceof String ? (String) idValue : null;
                        if (id != null) {
                            SharedPreferences.Editor editor = downloadService.getApplicationContext().getSharedPreferences("download_results", Context.MODE_PRIVATE).edit();
                            Map<String, Object> linkedHashMap = new LinkedHashMap<>();
                            // Null values are dropped before the map becomes JSON. For example,
                            // {id=a, uri=null} is saved as {"id":"a"} under key "a".
                            for (Map.Entry<String, Object> entry : values.entrySet()) {
                                if (entry.getValue() != null) {
                                    linkedHashMap.put(entry.getKey(), entry.getValue());
                                }
                            }
                            // apply queues the write without waiting for the disk, unlike commit.
                            editor.putString(id, new JSONObject(linkedHashMap).toString()).apply();
                        }
                    }
                    // The item's final progress is published with true as the second argument.
                    downloadService.publishProgress(downloadItem, true);
                    DownloadNotifier downloadNotifier = downloadService.getNotifications();
                    Context context = downloadNotifier.service;
                    NotificationCompatBuilder notificationCompatBuilder = new NotificationCompatBuilder(context);
                    String title = downloadItem.request.title;
                    if (title == null) {
                        // A request without a title falls back to the untitled string resource.
                        title = context.getString(R.string.download_untitled);
                    }
                    // The title is cut to the builder's character limit before use.
                    notificationCompatBuilder.contentTitle = NotificationCompatBuilder.limitCharSequenceLength(title);
                    // Tapping dismisses the notification.
                    notificationCompatBuilder.setFlag(Notification.FLAG_AUTO_CANCEL);
                    String status = downloadItem.status;
                    notify:
                    {
                        // Only the saved and failed statuses post a completion notification. Any
                        // other status jumps past the block to the active-item update below.
                        if (status.equals("saved")) {
                            notificationCompatBuilder.notification.icon = android.R.drawable.stat_sys_download_done;
                            // The body text names the target directory of the request.
                            notificationCompatBuilder.contentText = NotificationCompatBuilder.limitCharSequenceLength(context.getString(R.string.download_saved_to, downloadItem.request.targetDir));
                            String uriString = downloadItem.uri;
                            PendingIntent viewIntent = null;
                            if (uriString != null) {
                                Uri uri = Uri.parse(uriString);
                                // Only content URIs are opened directly.
                                if (uri != null && Intrinsics.areEqual(uri.getScheme(), "content")) {
                                    // These flags let the viewer start from a notification and
                                    // read the content URI.
                                    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, downloadItem.mimeType).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // The id's hash is the request code, so each download keeps
                                    // its own PendingIntent.
                                    viewIntent = PendingIntent.getActivity(context, downloadItem.request.id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                }
                            }
                            // Falls back to the main intent when there is no content URI to open.
                            notificationCompatBuilder.contentIntent = viewIntent == null ? downloadNotifier.createMainIntent() : viewIntent;
                        } else {
                            if (!status.equals("failed")) {
                                break notify;
                            }
                            // Failed downloads show the error icon and a fixed failure text, and
                            // open the main intent.
                            notificationCompatBuilder.notification.icon = android.R.drawable.stat_notify_error;
                            notificationCompatBuilder.contentText = NotificationCompatBuilder.limitCharSequenceLength(context.getString(R.string.download_failed));
                            notificationCompatBuilder.contentIntent = downloadNotifier.createMainIntent();
                        }
                        // The notification id is the request id's hash, the same number used as
                        // the view intent's request code.
                        int notificationId = downloadItem.request.id.hashCode();
                        Notification notification = notificationCompatBuilder.build();
                        NotificationHelper sender = downloadNotifier.notifier;
                        // Nothing is posted when notifications are disabled. A SecurityException
                        // while posting is swallowed, so the cleanup below still runs.
                        if (sender.manager.areNotificationsEnabled()) {
                            try {
                                sender.notify(notificationId, notification);
                            } catch (SecurityException e) {
                                // ignored
                            }
                        }
                    }
                    // Any downloads still active refresh the ongoing notification with the
                    // remaining items.
                    if (!downloadService.items.isEmpty()) {
                        Collection<DownloadItem> activeItems = downloadService.items.values();
                        downloadNotifier.updateNotification(activeItems, true);
                    }
                    // With no jobs left, the foreground notification is removed. The service stops
                    // only if startId is still its latest start.
                    if (downloadService.jobs.isEmpty()) {
                        downloadService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                        downloadService.stopSelfResult(downloadService.startId);
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    ResultKt.throwOnFailure(result);
                    // preferences must be initialized before this block runs, as for the double
                    // writer.
                    SharedPreferences sharedPreferences = ((FileSourceHolder) this.settings).preferences;
                    if (sharedPreferences == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("preferences");
                        throw null;
                    }
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    String key = (String) this.argument;
                    // Returns whether the synchronous commit of the removal succeeded.
                    return Boolean.valueOf(editor.remove(key).commit());
                }
                case 3: {
                    ResultKt.throwOnFailure(result);
                    MainActivity mainActivity = (MainActivity) this.settings;
                    CompletableDeferred pending = null;
                    // A finishing activity launches nothing, and null is returned instead of a
                    // deferred.
                    if (!mainActivity.isFinishing()) {
                        // Each launch takes the next request code and increments the counter, so
                        // every pending result gets its own code.
                        int requestCode = mainActivity.nextRequestCode;
                        mainActivity.nextRequestCode = requestCode + 1;
                        pending = CompletableDeferredKt.CompletableDeferred(null);
                        IntentSender intentSender = (IntentSender) this.argument;
                        // The deferred is registered before launching, so a result for this code
                        // can find it. If sending fails, the entry is removed and the exception is
                        // rethrown.
                        mainActivity.pendingBooleanResults.put(requestCode, pending);
                        try {
                            mainActivity.startIntentSenderForResult(intentSender, requestCode, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            mainActivity.pendingBooleanResults.remove(requestCode);
                            throw e;
                        }
                    }
                    return pending;
                }
                case 4: {
                    ResultKt.throwOnFailure(result);
                    MainActivity mainActivity = (MainActivity) this.settings;
                    // The same pattern as kind 3, but it uses the map of pending intent results
                    // and startActivityForResult.
                    Map map = mainActivity.pendingIntentResults;
                    CompletableDeferred pending = null;
                    if (!mainActivity.isFinishing()) {
                        int requestCode = mainActivity.nextRequestCode;
                        mainActivity.nextRequestCode = requestCode + 1;
                        pending = CompletableDeferredKt.CompletableDeferred(null);
                        Intent intent = (Intent) this.argument;
                        // The deferred is registered before starting the activity. It is removed
                        // again if no activity can handle the intent.
                        map.put(requestCode, pending);
                        try {
                            mainActivity.startActivityForResult(intent, requestCode);
                        } catch (ActivityNotFoundException e) {
                            map.remove(requestCode);
                            throw e;
                        }
                    }
                    return pending;
                }
                case 5: {
                    ResultKt.throwOnFailure(result);
                    List list = (List) this.settings;
                    MainActivity mainActivity = (MainActivity) this.argument;
                    // Only permissions not yet granted are requested.
                    ArrayList missing = new ArrayList();
                    for (Object permission : list) {
                        if (mainActivity.checkSelfPermission((String) permission) != PackageManager.PERMISSION_GRANTED) {
                            missing.add(permission);
                        }
                    }
                    CompletableDeferred pending = null;
                    // For example, with the list [CAMERA, RECORD_AUDIO] and the camera already
                    // granted, only RECORD_AUDIO is requested. If nothing is missing, or the
                    // activity is finishing, null is returned.
                    if (!missing.isEmpty() && !mainActivity.isFinishing()) {
                        int requestCode = mainActivity.nextRequestCode;
                        mainActivity.nextRequestCode = requestCode + 1;
                        pending = CompletableDeferredKt.CompletableDeferred(null);
                        mainActivity.pendingPermissionResults.put(requestCode, pending);
                        // The deferred stored under this request code is the one handed back to
                        // the caller.
                        mainActivity.requestPermissions((String[]) missing.toArray(new String[0]), requestCode);
                    }
                    return pending;
                }
                case 6: {
                    PreferenceStore preferenceStore = (PreferenceStore) this.settings;
                    ResultKt.throwOnFailure(result);
                    List keys = (List) this.argument;
                    // A null key list clears the whole store; otherwise each named key is removed
                    // one by one.
                    if (keys != null) {
                        for (String name : (Iterable<String>) keys) {
                            // A null name fails here with a NullPointerException before any key is
                            // built.
                            name.getClass();
                            PreferenceKey key = new PreferenceKey(name);
                            // ensureMutable is called before every change to the store's map.
                            preferenceStore.ensureMutable();
                            preferenceStore.map.remove(key);
                        }
                    } else {
                        preferenceStore.ensureMutable();
                        preferenceStore.map.clear();
                    }
                    return Unit.INSTANCE;
                }
                case 7:
                    ResultKt.throwOnFailure(result);
                    try {
                        ((MainActivity) ((MediaFileHandler) this.settings).activity).startActivity((Intent) this.argument);
                        return Unit.INSTANCE;
                    } catch (ActivityNotFoundException e) {
                        throw new ActivityLaunchException(e);
                    }
                case 8: {
                    ResultKt.throwOnFailure(result);
                    // The download service is started from the handler's context.
                    Context context = (Context) ((MediaFileHandler) this.settings).context;
                    DownloadRequest request = (DownloadRequest) this.argument;
                    // The request fields travel as extras with the service's start action; a null
                    // item is sent as 0.
                    Intent intent = new Intent(context, DownloadService.class).setAction(DownloadService.ACTION_START).putExtra("id", request.id).putExtra("url", request.url).putExtra("formatId", request.formatId).putExtra("outputType", request.outputType).putExtra("targetDir", request.targetDir).putExtra("title", request.title);
                    Integer item = request.item;
                    Intent startIntent = intent.putExtra("item", item != null ? item.intValue() : 0);
                    // From Android O on, the service is started as a foreground service through
                    // the helper; older versions use a plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ContextHelper.startForegroundService(context, startIntent);
                    } else {
                        context.startService(startIntent);
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    ResultKt.throwOnFailure(result);
                    MediaFileHandler mediaFileHandler = (MediaFileHandler) this.settings;
                    Context context = (Context) mediaFileHandler.context;
                    // A cancel is sent only for ids in the shared active set, and the result says
                    // whether one was sent. For example, an id already removed by kind 1 yields
                    // false.
                    String id = MediaFileHandler.readStringArg(mediaFileHandler, (Params) this.argument, "id");
                    if (DownloadService.activeIds.contains(id)) {
                        context.startService(new Intent(context, DownloadService.class).setAction(DownloadService.ACTION_CANCEL).putExtra("id", id));
                        answer = true;
                    }
                    return Boolean.valueOf(answer);
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable from the tasks, including a rethrown SendIntentException, leaves this
            // method unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Constructor for kinds 0 and 6, whose settings create assigns afterwards from the receiver.
     */
    public TaskContinuation(Object argument, Continuation completion, int kind) {
        super(2, completion);
        this.kind = kind;
        this.argument = argument;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
