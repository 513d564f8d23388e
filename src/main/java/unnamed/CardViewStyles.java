package unnamed;

/**
 * Style resource ids of the CardView styles.
 */
public final class CardViewStyles {
    public static final int Base_CardView = 2131886100;
    public static final int CardView;
    public static final int CardView_Dark = 2131886294;
    public static final int CardView_Light = 2131886295;

    static {
        // Assigned in the static block, so this is not a compile-time constant and callers read it
        // at run time.
        CardView = 2131886293;
    }
}
