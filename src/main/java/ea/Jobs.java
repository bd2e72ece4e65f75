package ea;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Every method forwards its arguments unchanged to kotlinx.coroutines' job functions; the ones
 * with a mask fill the arguments it marks with their defaults first.
 */
public final class Jobs {
    public static final CompletableJob job(Job job) {
        return JobKt.Job(job);
    }

    /**
     * mask bit 1 stands for no parent.
     */
    public static CompletableJob jobWithDefaults(Job job, int mask, Object marker) {
        return JobKt.Job((mask & 1) != 0 ? null : job);
    }

    public static final void cancel(CoroutineContext context, CancellationException cancellationException) {
        JobKt.cancel(context, cancellationException);
    }

    /**
     * mask bit 1 stands for no cause.
     */
    public static void cancelWithDefaults(CoroutineContext context, CancellationException cancellationException, int mask, Object marker) {
        JobKt.cancel(context, (mask & 1) != 0 ? null : cancellationException);
    }

    public static final void cancelFutureOnCancellation(CancellableContinuation<?> continuation, Future<?> future) {
        JobKt.cancelFutureOnCancellation(continuation, future);
    }

    public static final void ensureActive(Job job) {
        JobKt.ensureActive(job);
    }

    public static final void ensureActive(CoroutineContext context) {
        JobKt.ensureActive(context);
    }
}
