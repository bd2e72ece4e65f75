package ea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import kotlin.Unit;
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
        assertEquals(42, (int) h_2.c(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> 42));
        assertEquals(7, h_2.d(null, (scope, continuation) -> 7, 1, null));

        CountDownLatch ran = new CountDownLatch(1);
        Job launched = h_2.b(GlobalScope.INSTANCE, null, null, (scope, continuation) -> {
            ran.countDown();
            return Unit.INSTANCE;
        }, 3, null);
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        CompletableJob parent = v1_2.b(null, 1, null);
        CompletableJob child = v1_2.a(parent);
        v1_2.f(child);
        v1_2.c(parent, new CancellationException("done"));
        assertTrue(child.isCancelled());
        assertThrows(CancellationException.class, () -> v1_2.f(child));
        assertThrows(CancellationException.class, () -> v1_2.g(child));
        assertTrue(launched != null);
    }
}
