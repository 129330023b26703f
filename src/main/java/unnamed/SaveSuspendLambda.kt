package unnamed

import android.app.Activity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.ContinuationInterceptor

// Starts a producer for [params] in [scope] and forwards everything it sends to [collector].
suspend fun <T> emitFromProducer(collector: FlowCollector<T>, params: ScopeParams<T>, scope: CoroutineScope) {
    val context = params.context;
    // Channel() does not accept -3 as a capacity, so it is mapped to Channel.BUFFERED.
    val bufferSize = if (params.capacity == -3) Channel.BUFFERED else params.capacity;
    val channel = Channel<T>(bufferSize, params.onBufferOverflow);
    val combined = foldCopies(scope.coroutineContext, context, true);
    // Without a dispatcher in the combined context the producer runs on the default one
    val self = if (combined !== Dispatchers.Default && combined[ContinuationInterceptor] == null) combined + Dispatchers.Default else combined;
    val job = Queue(self, channel);
    // With ATOMIC start the producer block begins running even if the scope is cancelled before it
    // is dispatched.
    job.start(CoroutineStart.ATOMIC, job, CoroutineBlock(params, null, 1));
    collector.emitAll(job);
}

// Emits the state read from the store, then the chained updates of its cache.
suspend fun emitStoreData(collector: FlowCollector<Any?>, holder: StoreHolder) {
    val normResult = withContext(holder.scope.coroutineContext, StoreLambda(holder, null, 2));

    when (normResult) {
        is SuccessResult<*> -> {
            collector.emit(normResult.value);
        }

        is ErrorResult<*> -> {
            error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542");
        }

        is FailureResult<*> -> {
            throw normResult.cause;
        }

        is CompletedResult<*> -> return;
    }

    // Each step wraps the one before it, so updates pass through these steps in the order of these
    // lines.
    val started = FlowStep(StoreLambda(holder, null, 0), holder.cache.flow, 9, false);
    val running = FlowStep(started, StepLambda(2, null), 11, false);
    val updates = FlowStep(running, StateLambda(normResult, null, 0), 10, false);
    val mapped = Wrapper(updates, 7);
    val completed = FlowStep(mapped, StoreStepLambda(holder, null), 8, false);
    collector.emitAll(completed);
}

// Queues an update for the store's channel and waits for its result.
suspend fun <T> saveWithChannel(holder: StoreHolder, transform: suspend (T) -> T, scope: CoroutineScope): T {
    val deferred = CompletableDeferred<T>();
    val state = holder.cache.currentState();
    val message = UpdateRequest(transform, deferred, state, scope.coroutineContext);
    val updates = holder.channel;
    // trySend never suspends. If the queue is closed, its close cause is rethrown, and any other
    // failure trips the check.
    val result = updates.queue.trySend(message);
    if (result.isClosed) {
        throw result.exceptionOrNull() ?: ClosedSendChannelException("Channel was closed normally");
    }
    check(result.isSuccess);
    // Only the first pending message starts the consumer
    val incrementResult = updates.counter.value.getAndIncrement();
    if (incrementResult == 0) {
        updates.scope.launch(block = CoroutineBlock(updates, null, 7));
    }
    // Suspends until the consumer completes the deferred with the update's result or an exception.
    return deferred.await();
}

suspend fun writePrefix(prefixWriter: PrefixWriter, list: List<String>, name: String) {
    val prefix = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + prefixWriter.counter.count(list);
    PrefixWriter.write(prefixWriter, name, prefix);
}

// Registers a callback for [activity] that feeds [queue] and keeps it until the queue is closed.
suspend fun awaitPermission(queue: Queue, activity: Activity, holder: ValueHolder): Unit {
    val launcher = PermissionLauncher(queue, 1);
    holder.permission.request(activity, object : BooleanAction {}, launcher);
    // awaitClose suspends until the queue is closed or cancelled, and only then runs the callback.
    queue.awaitClose(CloseCallback(1, holder, launcher));
}
