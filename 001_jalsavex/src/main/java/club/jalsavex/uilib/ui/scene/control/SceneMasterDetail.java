/*
 * Builds a row whose three children, a master host, a divider and a detail host, are each bound to
 * the same policy signal, so one policy change updates visibility and sizes together. In split
 * mode the master is always visible, the detail only when active, and the divider only when both
 * show. In single-column mode exactly one of master or detail is visible, chosen by detailActive.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.util.Objects;

/** 主从控件：按策略以双栏或单栏显示主栏与详情栏。 */
public final class SceneMasterDetail {

    private SceneMasterDetail() {}

    /** split=true 为双栏（主栏占 masterWeight，详情占 detailWeight）；false 为单栏切换。 */
    public static final class Policy {
        public final boolean split;
        /** 是否显示详情；单栏模式下显示详情时隐藏主栏。 */
        public final boolean detailActive;
        public final int masterWeight;
        public final int detailWeight;
        public final int dividerWidth;
        public final int dividerColor;

        public Policy(boolean split, boolean detailActive, int masterWeight, int detailWeight,
                      int dividerWidth, int dividerColor) {
            // Weights must be at least 1 so both columns get a positive share; a divider width of
            // 0 is accepted.
            if (masterWeight <= 0 || detailWeight <= 0 || dividerWidth < 0) {
                throw new IllegalArgumentException("\u4e3b\u4ece\u6743\u91cd\u5fc5\u987b\u4e3a\u6b63\uff0c\u5206\u9694\u5bbd\u5ea6\u4e0d\u80fd\u4e3a\u8d1f");
            }
            this.split = split; this.detailActive = detailActive;
            this.masterWeight = masterWeight; this.detailWeight = detailWeight;
            this.dividerWidth = dividerWidth; this.dividerColor = dividerColor;
        }
    }

    public static SceneNode create(ScenePageContext page, SceneNode master, SceneNode detail,
                                   ReadableSignal<Policy> policy) {
        page = Objects.requireNonNull(page);
        page.domain().checkWrite();
        policy = Objects.requireNonNull(policy);
        // Wrapping in an overlay host lets the binding change visibility and size on the host
        // without touching the caller's node.
        SceneNode masterHost = SceneLayouts.overlay().add(Objects.requireNonNull(master))
                .bind(NodeBinding.value(policy, (node, value) -> node
                        .visible(value.split || !value.detailActive)
                        .size(Size.fill(value.masterWeight), Size.fill(1))));
        SceneNode detailHost = SceneLayouts.overlay().add(Objects.requireNonNull(detail))
                .bind(NodeBinding.value(policy, (node, value) -> node
                        .visible(value.detailActive)
                        .size(Size.fill(value.detailWeight), Size.fill(1))));
        // The divider has a fixed width from the policy and is shown only when both columns are
        // visible side by side.
        SceneNode divider = new SceneNode().bind(NodeBinding.value(policy,
                (node, value) -> node.visible(value.split && value.detailActive)
                        .size(Size.fixed(value.dividerWidth), Size.fill(1))
                        .background(value.dividerColor)));

        // Child order places the divider between master and detail along the row.
        return new SceneNode().axis(SceneNode.Axis.ROW).size(Size.fill(1), Size.fill(1))
                .add(masterHost).add(divider).add(detailHost);
    }
}
