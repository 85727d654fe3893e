/*
 * Scene page for the settings screen. Building checks that the context and configuration share a
 * domain and that no workspace is open, then creates a workspace and mounts its node. When the
 * context releases what it owns, the workspace reference is cleared. Close and reload requests run
 * on the domain and do nothing while no workspace is open.
 */
package club.jalsavex.uilib.ui.settings;

import club.jalsavex.uilib.ui.scene.host.ScenePage;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.Objects;

/**
 * 设置页面。
 */
public final class SettingsPage implements ScenePage {
    private final SettingsConfiguration configuration;
    private final Runnable leave;
    private SettingsWorkspace workspace;

    /**
     * 绑定页面配置和离开动作。
     */
    public SettingsPage(SettingsConfiguration configuration, Runnable leave) {
        this.configuration = Objects.requireNonNull(configuration, "configuration");
        this.leave = Objects.requireNonNull(leave, "leave");
    }

    @Override
    public void build(ScenePageContext context) {
        context.mountOwned(create(context));
    }

    public SceneNode create(ScenePageContext context) {
        if (context.domain() != configuration.domain()) {
            throw new IllegalArgumentException("配置页面与配置必须同域");
        }
        // Only one workspace may exist per page; the reference is cleared by the owned callback
        // below, so the page can be created again after the previous context releases it.
        if (workspace != null) {
            throw new IllegalStateException("配置页面已经打开");
        }
        workspace = new SettingsWorkspace(context, configuration, leave);
        context.own(() -> workspace = null);
        return workspace.build();
    }

    public void requestClose() {
        requestClose(leave);
    }

    /**
     * The request may be made from another thread; it is moved onto the domain and passed to the
     * open workspace, which decides when to run afterConfirmed.
     */
    public void requestClose(Runnable afterConfirmed) {
        Objects.requireNonNull(afterConfirmed, "afterConfirmed");
        configuration.domain().execute(() -> {
            if (workspace != null) {
                workspace.closeRequested(afterConfirmed);
            }
        });
    }

    public void requestReload() {
        configuration.domain().execute(() -> {
            if (workspace != null) {
                workspace.reloadRequested();
            }
        });
    }
}
