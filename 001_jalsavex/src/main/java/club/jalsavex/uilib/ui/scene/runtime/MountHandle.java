/*
 * Handle for an explicit mount. Each operation passes its node and a token to the runtime, which
 * checks whether the mount is still current.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.node.SceneNode;

/** 显式挂载凭据：只操作它所挂载的节点。 */
public final class MountHandle {
    private final SceneRuntime runtime;
    private final SceneNode node;
    private final Object token;

    MountHandle(SceneRuntime runtime, SceneNode node, Object token) {
        this.runtime = runtime;
        this.node = node;
        this.token = token;
    }

    public SceneNode node() { return node; }

    /**
     * Identity comparison, so a handle created by another runtime can be told apart.
     */
    boolean belongsTo(SceneRuntime candidate) { return runtime == candidate; }

    public boolean active() { return runtime.isCurrentMount(node, token); }

    public void detach() { runtime.detach(node, token); }

    public void moveTo(SceneNode parent) { runtime.move(node, token, parent); }

    public void destroy() { runtime.destroy(node, token); }
}
