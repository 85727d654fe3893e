package club.jalsavex.uilib.host.client.gl;

import java.util.Objects;

/**
 * GL 专属能力。
 *
 * <p>记录 GL context 的身份对象，以及是否支持 GL 3.2 和 sampler objects。</p>
 */
public final class GlCapabilities {
    /**
     * All fields are final, so one instance describes a single context for its whole life.
     */
    public final Object contextIdentity;
    public final boolean openGL32;
    public final boolean samplerObjects;

    /**
     * @param identity 当前 GL context 的身份对象；非 null
     */
    public GlCapabilities(Object identity, boolean openGL32, boolean samplers) {
        this.contextIdentity = Objects.requireNonNull(identity, "identity");
        this.openGL32 = openGL32;
        this.samplerObjects = samplers;
    }
}
