/*
 * Rethrows the exception when the resumed result is a failure and otherwise returns it unchanged,
 * so this context-free continuation finishes in a single step.
 */
package app.coroutine;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl;

public final class SuspendBody extends RestrictedContinuationImpl {
    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        return result;
    }

    public SuspendBody(Continuation completion) {
        super(completion);
    }
}
