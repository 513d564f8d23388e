/*
 * Fills a table that maps LiteMessage.Operation constants to case numbers 1 through 7 for code
 * that branches on an operation.
 */
package unnamed;

public final class EnumSwitchMap {

    /**
     * Sized by Operation.values().length; any slot not filled below stays 0.
     */
    public static final int[] operationCases = new int[LiteMessage.Operation.values().length];

    static {
        // Each constant is used as a one-based number, so a constant equal to k fills slot k - 1;
        // if it is missing at runtime the NoSuchFieldError is swallowed and only that slot stays
        // 0.
        try { operationCases[LiteMessage.Operation.NEW_MUTABLE_INSTANCE - 1] = 1; } catch (NoSuchFieldError ignore) { }
        try { operationCases[LiteMessage.Operation.NEW_BUILDER - 1] = 2; } catch (NoSuchFieldError ignore) { }
        try { operationCases[LiteMessage.Operation.BUILD_MESSAGE_INFO - 1] = 3; } catch (NoSuchFieldError ignore) { }
        try { operationCases[LiteMessage.Operation.GET_DEFAULT_INSTANCE - 1] = 4; } catch (NoSuchFieldError ignore) { }
        try { operationCases[LiteMessage.Operation.GET_PARSER - 1] = 5; } catch (NoSuchFieldError ignore) { }
        try { operationCases[LiteMessage.Operation.GET_MEMOIZED_IS_INITIALIZED - 1] = 6; } catch (NoSuchFieldError ignore) { }
        try { operationCases[LiteMessage.Operation.SET_MEMOIZED_IS_INITIALIZED - 1] = 7; } catch (NoSuchFieldError ignore) { }
    }

}
