package unnamed

/** The shared instance whose monitor guards the stored download results. */
object CoroutineFactory
