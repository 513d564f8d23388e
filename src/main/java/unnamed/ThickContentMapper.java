/*
 * Function adapter that turns a ThickContent proto into what ContentRepository.fromThickContent
 * builds from it, passing the repository and triggering event captured at construction. The input
 * must be a CampaignProto$ThickContent, or the cast throws ClassCastException.
 */
package unnamed;

import com.google.internal.firebase.inappmessaging.v1.CampaignProto$ThickContent;

/** Maps a ThickContent proto through the content repository. */
public final class ThickContentMapper implements Function {
  public final ContentRepository source;
  public final String triggeringEvent;

  public ThickContentMapper(ContentRepository source, String triggeringEvent) {
    this.source = source;
    this.triggeringEvent = triggeringEvent;
  }

  public static Function create(
      ContentRepository source, String triggeringEvent) {
    return new ThickContentMapper(source, triggeringEvent);
  }

  @Override
  public Object apply(Object thickContent) throws Exception {
    return ContentRepository.fromThickContent(source, triggeringEvent, (CampaignProto$ThickContent) thickContent);
  }
}
