package ea;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

/**
 * Every method forwards its arguments unchanged to x1_2, except e, which forwards to w1_2.
 */
public final class v1_2 {
    public static final w_2 a(r1_2 job) {
        return x1_2.a(job);
    }

    /**
     * mask and marker are passed on as given.
     */
    public static w_2 b(r1_2 job, int mask, Object marker) {
        return x1_2.b(job, mask, marker);
    }

    public static final void c(p9.g_2 context, CancellationException cancellationException) {
        x1_2.c(context, cancellationException);
    }

    public static void d(p9.g_2 context, CancellationException cancellationException, int mask, Object marker) {
        x1_2.d(context, cancellationException, mask, marker);
    }

    public static final void e(n_2<?> continuation, Future<?> future) {
        w1_2.a(continuation, future);
    }

    public static final void f(r1_2 job) {
        x1_2.e(job);
    }

    public static final void g(p9.g_2 context) {
        x1_2.f(context);
    }
}
