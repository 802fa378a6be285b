/*
 * Checks that both suspend-body classes pass on whatever they are resumed with to their
 * completion. A plain value arrives unchanged, and a failure result arrives as a Result.Failure
 * holding the same exception object.
 */
package com.example.peekpili;

import static org.junit.Assert.assertEquals;

import app.coroutine.SuspendBody;
import app.coroutine.SuspendBodyWithContext;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Test;

public class CoroutineTest {
    /**
     * Holds the last result given to the completion. Each assertion reads it straight after one
     * resumeWith call, so each check sees only the resume just before it.
     */
    private Object completed;
    private final Continuation<Object> completion = new Continuation<Object>() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            completed = result;
        }
    };

    @Test
    public void suspendBodiesPassValuesAndRethrowFailures() {
        IllegalStateException failure = new IllegalStateException("failed");
        new SuspendBody(completion).resumeWith("value");
        assertEquals("value", completed);
        new SuspendBody(completion).resumeWith(ResultKt.createFailure(failure));
        // createFailure wraps the exception in a Result.Failure, so the cast checks that the
        // wrapper itself reaches the completion, carrying the identical exception.
        assertEquals(failure, ((Result.Failure) completed).exception);
        new SuspendBodyWithContext(completion, EmptyCoroutineContext.INSTANCE).resumeWith("other");
        assertEquals("other", completed);
        new SuspendBodyWithContext(completion, EmptyCoroutineContext.INSTANCE).resumeWith(ResultKt.createFailure(failure));
        assertEquals(failure, ((Result.Failure) completed).exception);
    }
}
