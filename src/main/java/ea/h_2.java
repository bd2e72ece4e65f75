package ea;

/**
 * Each method passes its arguments unchanged to j_2 or i_2 and returns the result.
 */
public final class h_2 {
    public static final r1_2 a(j0_2 scope, p9.g_2 context, l0_2 start, w9.p_2<? super j0_2, ? super p9.d_2<? super n9.r_2>, ? extends Object> block) {
        return j_2.a(scope, context, start, block);
    }

    /**
     * mask and marker are passed on exactly as received.
     */
    public static r1_2 b(j0_2 scope, p9.g_2 context, l0_2 start, w9.p_2 block, int mask, Object marker) {
        return j_2.b(scope, context, start, block, mask, marker);
    }

    public static final <T> T c(p9.g_2 context, w9.p_2<? super j0_2, ? super p9.d_2<? super T>, ? extends Object> block) throws InterruptedException {
        return i_2.a(context, block);
    }

    public static Object d(p9.g_2 context, w9.p_2 block, int mask, Object marker) throws InterruptedException {
        return i_2.b(context, block, mask, marker);
    }

    public static final <T> Object e(p9.g_2 context, w9.p_2<? super j0_2, ? super p9.d_2<? super T>, ? extends Object> block, p9.d_2<? super T> continuation) {
        return j_2.c(context, block, continuation);
    }
}
