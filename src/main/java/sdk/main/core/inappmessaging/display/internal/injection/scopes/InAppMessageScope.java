/*
 * Empty marker annotation type with no members, retention or target.
 */
package sdk.main.core.inappmessaging.display.internal.injection.scopes;

public @interface InAppMessageScope {
}
