/*
 * Holds a table indexed by PrivateMembership ordinal for use in a switch; REMOVED maps to case 1
 * and every other constant stays 0.
 */
package unnamed;

import com.belberix.rooms.PrivateMembership;

/** Maps PrivateMembership constants to switch case indices. */
public final class MembershipSwitchMap {
  public static final int[] $SwitchMap$com$belberix$rooms$PrivateMembership =
      new int[PrivateMembership.values().length];

  static {
    $SwitchMap$com$belberix$rooms$PrivateMembership[PrivateMembership.REMOVED.ordinal()] = 1;
  }
}
