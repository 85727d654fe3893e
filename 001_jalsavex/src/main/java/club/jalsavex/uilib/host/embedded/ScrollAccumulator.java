package club.jalsavex.uilib.host.embedded;

/** accumulates high-precision wheels remainder while separating integer standard scrolls. */
public final class ScrollAccumulator {
    private double remainder;

    public int add(double standardSteps) {
        remainder += standardSteps;
        // The cast truncates toward zero, so the remainder keeps its sign: 1.7 returns 1 and keeps
        // 0.7, -1.7 returns -1 and keeps -0.7.
        int whole = (int) remainder;
        remainder -= whole;
        return whole;
    }

    public void reset() {
        remainder = 0;
    }
}
