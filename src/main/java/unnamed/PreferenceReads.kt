/*
 * Each read builds a UrlRequest, takes the DataFetcher registered for the settings' context, and
 * returns the first value of the resulting flow, or null when the flow emits nothing.
 */
package unnamed

import kotlinx.coroutines.flow.firstOrNull

/**
 * The four reads build the same request and differ only in the type they read: Boolean, Double,
 * Long or String.
 */
internal suspend fun readBoolean(url: String, settings: PrefixWriter): Any? {
    val request = UrlRequest(url)
    val context = settings.context
    // The cast throws ClassCastException if the injected fetcher is some other type.
    val repo = Injector.get(context).fetcher as DataFetcher
    return fetchBlock(repo.getData(), request, 0).firstOrNull()
}

internal suspend fun readDouble(url: String, settings: PrefixWriter): Any? {
    val request = UrlRequest(url)
    val context = settings.context
    val repo = Injector.get(context).fetcher as DataFetcher
    // Unlike the other three reads, this one passes the settings object itself instead of a
    // numeric selector.
    return fetchBlockWithSettings(repo.getData(), request, settings).firstOrNull()
}

internal suspend fun readLong(url: String, settings: PrefixWriter): Any? {
    val request = UrlRequest(url)
    val context = settings.context
    val repo = Injector.get(context).fetcher as DataFetcher
    // The selectors 0, 1 and 2 are the only difference between the other three reads.
    return fetchBlock(repo.getData(), request, 1).firstOrNull()
}

internal suspend fun readString(url: String, settings: PrefixWriter): Any? {
    val request = UrlRequest(url)
    val context = settings.context
    val repo = Injector.get(context).fetcher as DataFetcher
    return fetchBlock(repo.getData(), request, 2).firstOrNull()
}
