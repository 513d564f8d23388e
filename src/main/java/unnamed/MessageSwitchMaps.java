/*
 * Builds three lookup tables, one each for Message.Type, EventObservable.Event and
 * LevelObservable$Type, indexed by a constant's ordinal and holding a dense case number from 1.
 * Constants not listed keep 0. Because slots are found by ordinal when the class initializes, the
 * stored case number stays tied to its constant even if the enum's order changes.
 */
package unnamed;

import com.belberix.event.EventObservable;
import com.belberix.levels.LevelObservable$Type;
import com.belberix.messages.Message;

public final class MessageSwitchMaps {
  /**
   * Eight Message.Type constants get cases 1 to 8; TEXT's slot holds 5 whatever ordinal TEXT has.
   */
  public static final int[] $SwitchMap$com$belberix$messages$Message$Type = new int[Message.Type.values().length];
  public static final int[] $SwitchMap$com$belberix$event$EventObservable$Event;
  public static final int[] $SwitchMap$com$belberix$levels$LevelObservable$Type;

  static {
    // There is no NoSuchFieldError guard here, unlike EnumSwitchMap, so a missing constant makes
    // class initialization fail.
    $SwitchMap$com$belberix$messages$Message$Type[Message.Type.PSESSION_INVITATION.ordinal()] = 1;
    $SwitchMap$com$belberix$messages$Message$Type[Message.Type.RICH_CONTENT.ordinal()] = 2;
    $SwitchMap$com$belberix$messages$Message$Type[Message.Type.IN_APP_NOTIFICATION.ordinal()] = 3;
    $SwitchMap$com$belberix$messages$Message$Type[Message.Type.ACQUIRED_ITEM.ordinal()] = 4;
    $SwitchMap$com$belberix$messages$Message$Type[Message.Type.TEXT.ordinal()] = 5;
    $SwitchMap$com$belberix$messages$Message$Type[Message.Type.MATCH_MADE.ordinal()] = 6;
    $SwitchMap$com$belberix$messages$Message$Type[Message.Type.MOVE.ordinal()] = 7;
    $SwitchMap$com$belberix$messages$Message$Type[Message.Type.PSESSION_INVITATION_RESPONSE.ordinal()] = 8;
    // The second and third tables are blank finals, created only after the first is filled, each
    // sized by its own enum's values().length.
    $SwitchMap$com$belberix$event$EventObservable$Event = new int[EventObservable.Event.values().length];
    $SwitchMap$com$belberix$event$EventObservable$Event[EventObservable.Event.IN_APP_NOTIFICATION.ordinal()] = 1;
    $SwitchMap$com$belberix$event$EventObservable$Event[EventObservable.Event.LEVEL_NOTIFICATION.ordinal()] = 2;
    $SwitchMap$com$belberix$event$EventObservable$Event[EventObservable.Event.MY_PROFILE_UPDATED.ordinal()] = 3;
    $SwitchMap$com$belberix$event$EventObservable$Event[EventObservable.Event.ONE_MINUTE_TICKER.ordinal()] = 4;
    $SwitchMap$com$belberix$event$EventObservable$Event[EventObservable.Event.PRIVATE_GROUP_LIST.ordinal()] = 5;
    $SwitchMap$com$belberix$event$EventObservable$Event[EventObservable.Event.PUBLIC_GROUP_ACTIVE_COUNT.ordinal()] = 6;
    $SwitchMap$com$belberix$event$EventObservable$Event[EventObservable.Event.SHOW_TOAST.ordinal()] = 7;
    $SwitchMap$com$belberix$event$EventObservable$Event[EventObservable.Event.SHOW_REMINDER.ordinal()] = 8;
    $SwitchMap$com$belberix$levels$LevelObservable$Type = new int[LevelObservable$Type.values().length];
    // Only MAX_LEVEL_REACHED is mapped, so every other LevelObservable$Type ordinal reads 0.
    $SwitchMap$com$belberix$levels$LevelObservable$Type[LevelObservable$Type.MAX_LEVEL_REACHED.ordinal()] = 1;
  }
}
