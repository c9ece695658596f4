/*
 * JUnit 4 tests that pin down the behaviour of the package's Kotlin-style helpers: the lazy
 * holder, the pair, the success-or-failure result encoding and the suppressed-exception helper.
 * Each test builds its own values, so tests share no state and can run in any order. A one-element
 * int array serves as a counter the lambdas can increment, because captured locals must be
 * effectively final.
 */
package soltenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import kotlin.Lazy;

public class SolteniaTest {

    @Test
    public void lazyRunsItsInitializerOnceAndShowsTheValueOnlyWhenSet() {
        int[] runs = { 0 };
        // The prefix increment runs before concatenation, so the first run yields "v1" and any
        // second run would yield "v2".
        Lazy<String> value = LazyKt.lazy(() -> "v" + ++runs[0]);
        // Calling toString before getValue must not trigger the initializer.
        assertEquals("Lazy value not initialized yet.", value.toString());
        assertEquals("v1", value.getValue());
        assertEquals("v1", value.getValue());
        assertEquals(1, runs[0]);
        assertEquals("v1", value.toString());
    }

    @Test
    public void lazyRunsAgainAfterItsInitializerThrew() {
        int[] runs = { 0 };
        Lazy<Integer> value = LazyKt.lazy(() -> {
            // Only the first run throws, and nothing is cached on failure, so the next getValue
            // runs the initializer again and returns 2.
            if (++runs[0] == 1) throw new IllegalStateException("first");
            return runs[0];
        });
        try {
            value.getValue();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("Lazy value not initialized yet.", value.toString());
        assertEquals(Integer.valueOf(2), value.getValue());
    }

    @Test
    public void pairsAreEqualWhenBothPartsAre() {
        Pair<String, Integer> pair = new Pair<>("a", 1);
        assertEquals(new Pair<>("a", 1), pair);
        assertEquals(new Pair<>("a", 1).hashCode(), pair.hashCode());
        assertNotEquals(new Pair<>("a", 2), pair);
        assertNotEquals(new Pair<>("b", 1), pair);
        assertEquals(new Pair<>(null, null), new Pair<>(null, null));
        // Two null parts hash to 0, so a null part adds nothing to the hash.
        assertEquals(0, new Pair<>(null, null).hashCode());
        assertNotEquals(new Pair<>(null, 1), pair);
        assertEquals("(a, 1)", pair.toString());
        assertEquals("(null, 1)", new Pair<>(null, 1).toString());
    }

    @Test
    public void successIsTheValueAndFailureHoldsTheException() {
        // A success is the bare value, not a wrapper, so null counts as a success too.
        assertEquals("x", Result.success("x"));
        assertNull(Result.success(null));
        assertTrue(Result.isSuccess(null));
        assertNull(Result.exceptionOrNull("x"));

        RuntimeException error = new RuntimeException("boom");
        Object failure = ResultKt.createFailure(error);
        assertTrue(Result.isFailure(failure));
        assertFalse(Result.isSuccess(failure));
        assertSame(error, Result.exceptionOrNull(failure));
        // Failures compare by the exception they hold: the same instance is equal, and a different
        // one with the same message is not.
        assertEquals(failure, ResultKt.createFailure(error));
        assertNotEquals(failure, ResultKt.createFailure(new RuntimeException("boom")));
        try {
            ResultKt.createFailure(null);
            fail();
        } catch (NullPointerException expected) {
            assertTrue(expected.getMessage().contains("exception"));
        }
    }

    @Test
    public void addSuppressedNeverAddsAThrowableToItself() {
        Exception receiver = new Exception("main");
        Exception other = new Exception("other");
        ThrowableKt.addSuppressed(receiver, other);
        // Throwable.addSuppressed would throw IllegalArgumentException here, but the helper must
        // skip it silently.
        ThrowableKt.addSuppressed(receiver, receiver);
        assertEquals(1, receiver.getSuppressed().length);
        assertSame(other, receiver.getSuppressed()[0]);
    }
}
