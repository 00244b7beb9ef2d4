/*
 * Exposes app-scoped objects through accessors: the Glide error listener, the in-app image loader
 * and the in-app messaging display.
 */
package sdk.main.core.inappmessaging.display.internal.injection.components;

import sdk.main.core.inappmessaging.display.InAppMessagingDisplay;
import sdk.main.core.inappmessaging.display.internal.GlideErrorListener;
import sdk.main.core.inappmessaging.display.internal.InAppImageLoader;
import sdk.main.core.inappmessaging.display.internal.injection.scopes.AppScope;

@AppScope
public interface AppComponent {

  GlideErrorListener glideErrorListener();

  InAppImageLoader inAppImageLoader();

  @AppScope
  InAppMessagingDisplay providesInAppMessagingUI();

}
