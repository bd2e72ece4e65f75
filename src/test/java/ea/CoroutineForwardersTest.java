/*
 * Checks the coroutine forwarders in Builders and Jobs by their effects: the values that blocking
 * builders return, a launched block running on another thread, and cancellation passing from a
 * parent job to its child.
 */
package ea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.Job;

import org.junit.Test;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CoroutineForwardersTest {

    @Test
    public void theBuildersAndJobFunctionsRunThroughKotlinxCoroutines() throws Exception {
        // The block returns 42 without suspending, so runBlocking hands that value straight back.
        assertEquals(42, (int) Builders.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> 42));
        assertEquals(7, Builders.runBlockingWithDefaults(null, (scope, continuation) -> 7, 1, null));

        CountDownLatch ran = new CountDownLatch(1);
        Job launched = Builders.launchWithDefaults(GlobalScope.INSTANCE, null, null, (scope, continuation) -> {
            ran.countDown();
            return Unit.INSTANCE;
        }, 3, null);
        // Waits up to 5 s for the launched block to count down; await returns false on timeout,
        // which fails the test.
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        CompletableJob parent = Jobs.jobWithDefaults(null, 1, null);
        CompletableJob child = Jobs.job(parent);
        Jobs.ensureActive(child);
        // Cancelling the parent cancels the child made from it, so ensureActive then throws
        // through the Job overload and, by the cast, through the CoroutineContext one.
        Jobs.cancel(parent, new CancellationException("done"));
        assertTrue(child.isCancelled());
        assertThrows(CancellationException.class, () -> Jobs.ensureActive(child));
        assertThrows(CancellationException.class, () -> Jobs.ensureActive((CoroutineContext) child));
        assertTrue(launched != null);
    }
}
