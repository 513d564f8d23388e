/*
 * Builds an array of Renderer instances from an event Handler plus a RenderContext, RenderConfig,
 * ViewTracker, ImageLoader and listeners.
 */
package unnamed;

import android.os.Handler;

public interface RendererFactory {

  Renderer[] createRenderers(
      Handler eventHandler,
      RenderContext extractor,
      RenderConfig drmSessionManager,
      ViewTracker playbackOutput,
      ImageLoader textOutput,
      Listeners<Listener> metadataRendererOutput);
}
