package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.InternalForInheritanceCoroutinesApi

/** A result that a request code waits for; completed by the activity's result callbacks. */
@OptIn(InternalForInheritanceCoroutinesApi::class)
class PendingResult<T> : CompletableDeferred<T> by CompletableDeferred()
