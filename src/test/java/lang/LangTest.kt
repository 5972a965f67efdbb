/*
 * Tests the app's own small utilities. `Version` is checked for the range of its components, its
 * order, equality and text. `Tuple` is checked for value equality and its hash. `SynchronizedLazy`
 * must run its initializer once across racing threads, and under a lock the caller may supply.
 * `Outcome.failureCause` must return the exception only for a failure.
 */
package lang

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** The code's own utilities. */
class LangTest {
    @Test
    fun versionChecksItsRangeAndOrdersComparesAndPrintsItsComponents() {
        // Each component must lie in 0..255, so 256 and -1 are both rejected.
        assertThrows(IllegalArgumentException::class.java) { Version(256, 0, 0) }
        assertThrows(IllegalArgumentException::class.java) { Version(0, -1, 0) }
        assertTrue(Version(1, 4, 10) < Version(1, 5, 0))
        // Order goes by the first component first: 2.0.0 is greater than 1.255.255, however large
        // the later parts are.
        assertTrue(Version(2, 0, 0) > Version(1, 255, 255))
        assertEquals(Version.CURRENT, Version(1, 4, 10))
        assertEquals(Version.CURRENT.hashCode(), Version(1, 4, 10).hashCode())
        assertNotEquals(Version.CURRENT, Version(1, 4, 11))
        assertEquals("1.4.10", Version.CURRENT.toString())
    }

    @Test
    fun tupleHasValueEqualityHashAndText() {
        assertEquals(Tuple(1, "a"), Tuple(1, "a"))
        assertNotEquals(Tuple(1, "a"), Tuple(1, "b"))
        // The hash is 31 times the first value's hash plus the second's: 31 × 1 + 2 = 33.
        assertEquals(33, Tuple(1, 2).hashCode())
        // A null part adds 0 to the hash, so two nulls give 0.
        assertEquals(0, Tuple(null, null).hashCode())
        assertEquals("(1, a)", Tuple(1, "a").toString())
    }

    @Test
    fun synchronizedLazyRunsItsInitializerOnceForManyThreadsUnderTheGivenLock() {
        val runs = AtomicInteger()
        val start = CountDownLatch(1)
        val lazy = SynchronizedLazy({
            runs.incrementAndGet()
            Thread.sleep(50)
            "value"
        })
        // Before the first read, `toString` reports that the value is not yet initialized, without
        // running the initializer.
        assertEquals("Lazy value not initialized yet.", lazy.toString())
        val seen = (1..8).map { mutableListOf<String>() }
        // All eight threads wait on the latch and are released together, and the initializer's 50
        // ms sleep widens the race, so a single run shows that it runs only once.
        seen.map { thread { start.await(); it += lazy.value } }.also { start.countDown() }.forEach { it.join() }
        assertEquals(1, runs.get())
        assertTrue(seen.all { it == listOf("value") })
        assertEquals("value", lazy.toString())
        val lock = Any()
        // With a lock given, the initializer runs while that lock is held, so `holdsLock` returns
        // true inside it.
        assertTrue(SynchronizedLazy({ Thread.holdsLock(lock) }, lock).value)
    }

    @Test
    fun failureCauseIsTheExceptionOfAFailureOnly() {
        val cause = IllegalStateException("broken")
        // The same exception object comes back, not a copy; any other value, null included, gives
        // null.
        assertSame(cause, Outcome.failureCause(Outcome.Failure(cause)))
        assertNull(Outcome.failureCause("value"))
        assertNull(Outcome.failureCause(null))
    }
}
