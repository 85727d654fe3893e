/*
 * Charges macro-expansion costs against fixed caps and throws MathLexer.Failure, carrying the
 * responsible token, as soon as a charge would pass a cap. It keeps three counters: tokens
 * generated in total, tokens currently pending, which enqueue adds and release subtracts, and
 * total work.
 */
package club.jalsavex.uilib.ui.scene.text.math;

/** Fail-fast quotas for macro expansion. */
final class MathExpansionBudget {
    static final int SOURCE_UNITS = 16384;
    private static final long TOKEN_LIMIT = 65_536L, WORK_LIMIT = 1_048_576L;
    private long generated, pending, work;

    /**
     * Each check is written as count > LIMIT - used, which avoids overflow; with 65,000 already
     * generated, a count of 600 throws, and the counter is left unchanged on failure.
     */
    void generate(long count, MathLexer.Token origin) { checkPending(count, origin); if (count > TOKEN_LIMIT - generated) throw exceeded(origin, "累计生成token"); generated += count; }
    /**
     * Enqueuing also charges the same count as work.
     */
    void enqueue(int count, MathLexer.Token origin) { checkPending(count, origin); work(count, origin); pending += count; }
    private void checkPending(long count, MathLexer.Token origin) { if (count > TOKEN_LIMIT - pending) throw exceeded(origin, "待处理token"); }
    void release(int count) { pending -= count; }
    /**
     * Never returns less than 1, so a token with empty text still costs something.
     */
    static int weight(MathLexer.Token token) { return Math.max(1, token.text.length()); }

    void work(long count, MathLexer.Token origin) { if (count > WORK_LIMIT - work) throw exceeded(origin, "累计token工作量"); work += count; }

    private MathLexer.Failure exceeded(MathLexer.Token origin, String resource) {
        return new MathLexer.Failure(origin, "宏展开资源超过界限：" + resource);
    }
}
