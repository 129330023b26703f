package unnamed;

/** The one service provider built into the app, listed in ProviderRegistry. */
public final class ServiceProvider {
}
