/*
 * Completes in one step with an explicit coroutine context: throwOnFailure rethrows a failed
 * result, and any other value is returned unchanged as the body's own result.
 */
package app.coroutine;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendBodyWithContext extends ContinuationImpl {
    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        return result;
    }

    public SuspendBodyWithContext(Continuation completion, CoroutineContext context) {
        super(completion, context);
    }
}
