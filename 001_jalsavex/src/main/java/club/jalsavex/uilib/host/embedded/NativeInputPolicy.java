package club.jalsavex.uilib.host.embedded;

/** Maps the control and meta keys to the primary and extra modifiers. */
public final class NativeInputPolicy {
    private final boolean primaryUsesMeta;

    /**
     * When true, meta is the primary modifier and control the extra one; when false, the reverse.
     */
    public NativeInputPolicy(boolean primaryUsesMeta) {
        this.primaryUsesMeta = primaryUsesMeta;
    }

    public boolean primary(boolean control, boolean meta) {
        return primaryUsesMeta ? meta : control;
    }

    public boolean extra(boolean control, boolean meta) {
        return primaryUsesMeta ? control : meta;
    }
}
