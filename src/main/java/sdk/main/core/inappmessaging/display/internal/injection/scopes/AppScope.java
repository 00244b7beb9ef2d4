package sdk.main.core.inappmessaging.display.internal.injection.scopes;

/**
 * A scope that maps to the entire app's life cycle.
 */
public @interface AppScope {
}
