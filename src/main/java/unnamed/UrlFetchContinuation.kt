package unnamed

import kotlinx.coroutines.flow.firstOrNull

/**
 * The four variants build the same request and differ only in the third argument passed on: 0,
 * settings, 1 or 2.
 */
internal suspend fun fetchUrlVariant0(url: String, settings: PrefixWriter): Any? {
    val request = UrlRequest(url)
    val context = settings.context
    // This cast throws ClassCastException if the injected fetcher is not a DataFetcher.
    val repo = Injector.get(context).fetcher as DataFetcher
    return fetchBlock(repo.getData(), request, 0).firstOrNull()
}

internal suspend fun fetchUrlVariant1(url: String, settings: PrefixWriter): Any? {
    val request = UrlRequest(url)
    val context = settings.context
    val repo = Injector.get(context).fetcher as DataFetcher
    return fetchBlockWithSettings(repo.getData(), request, settings).firstOrNull()
}

internal suspend fun fetchUrlVariant2(url: String, settings: PrefixWriter): Any? {
    val request = UrlRequest(url)
    val context = settings.context
    val repo = Injector.get(context).fetcher as DataFetcher
    return fetchBlock(repo.getData(), request, 1).firstOrNull()
}

internal suspend fun fetchUrlVariant3(url: String, settings: PrefixWriter): Any? {
    val request = UrlRequest(url)
    val context = settings.context
    val repo = Injector.get(context).fetcher as DataFetcher
    return fetchBlock(repo.getData(), request, 2).firstOrNull()
}
