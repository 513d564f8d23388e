/*
 * Wraps ResultBuilder.buildResult as a Function, binding one builder and one shared set of seen
 * keys so that every applied response goes through the same state.
 */
package unnamed;

import java.util.HashSet;

public final class ChainedApplyFunction implements Function {
    public final ResultBuilder helper;
    public final HashSet seenKeys;

    public ChainedApplyFunction(ResultBuilder helper, HashSet seenKeys) {
        this.helper = helper;
        this.seenKeys = seenKeys;
    }

    public static Function createFunction(ResultBuilder helper, HashSet seenKeys) {
        return new ChainedApplyFunction(helper, seenKeys);
    }

    @Override
    public Object apply(Object response) throws Exception {
        // The argument must be a Response; anything else throws ClassCastException.
        return ResultBuilder.buildResult(this.helper, this.seenKeys, (Response) response);
    }
}
