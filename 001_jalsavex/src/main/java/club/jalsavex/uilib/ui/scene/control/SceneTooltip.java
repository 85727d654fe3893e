/*
 * Holds the declarations for a tooltip on one trigger node and binds it to that node. Content
 * pairs display text with a shortcut label. Options carries placement, maximum width, open, close
 * and skip delays, and flags. Hint bundles a Content, an Options and a theme. Content, Options and
 * Hint expose only final fields, and every Options modifier builds a new instance through the
 * validating constructor. The attach overloads fill in default options and the page theme, check
 * that the page's domain allows writes, and then bind a tooltip NodeBinding onto the trigger.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.text.TextContent;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;

import java.util.Objects;

/** 依附于单个触发节点的轻量提示数据。 */
public final class SceneTooltip {
    /** 提示相对触发节点的方位。 */
    public enum Side { TOP, BOTTOM, LEFT, RIGHT }
    /**
     * Alignment options for the tooltip; Options.placement sets it together with side.
     */
    public enum Align { START, CENTER, END }

    /**
     * Never instantiated; the class only groups the nested types and the static attach methods.
     */
    private SceneTooltip() {
    }

    /** 提示内容声明：文本与快捷键说明。 */
    public static final class Content {
        public final TextContent text;
        public final String shortcut;
        /**
         * Set only when the key is a String, which happens through the text(...) factories. The
         * public constructor uses the TextContent itself as key, so it leaves this null.
         */
        public final String plainText;
        /**
         * Identity that same() compares: either the source string or the TextContent instance.
         */
        private final Object key;
        /**
         * Content built this way only matches another through same() when both share this exact
         * TextContent instance and an equal shortcut.
         */
        public Content(TextContent text, String shortcut) { this(text, shortcut, text); }
        /**
         * Text and shortcut must be non-null or a NullPointerException carrying the given message
         * is thrown; the key gets no null check here.
         */
        private Content(TextContent text, String shortcut, Object key) { this.text = Objects.requireNonNull(text, "提示内容"); this.shortcut = Objects.requireNonNull(shortcut, "快捷键说明"); this.key = key; this.plainText = key instanceof String ? (String) key : null; }

        /**
         * With no shortcut, the shortcut is the empty string rather than null.
         */
        public static Content text(String value) { return text(value, ""); }
        public static Content text(String value, String shortcut) {
            return new Content(TextContent.plain(value), shortcut, value);
        }

        /**
         * The reference check covers TextContent keys, and String keys also compare by equals. For
         * example, text("Save", "Ctrl+S") is the same as a second text("Save", "Ctrl+S"). Two
         * public-constructor contents with different TextContent objects are not the same, even if
         * the objects look alike.
         */
        public boolean same(Content other) {
            return other != null && (key == other.key || key instanceof String && key.equals(other.key))
                    && shortcut.equals(other.shortcut);
        }
    }

    /** 装配期策略常量。 */
    public static final class Options {
        public final Side side;
        public final Align align;
        public final int sideOffset;
        public final int alignOffset;
        public final float maxWidthEm;
        public final long openDelayNanos;
        public final long closeDelayNanos;
        public final long skipDelayNanos;
        public final boolean arrow;
        public final boolean hoverable;
        public final boolean enabled;
        public final TextPolicy.Direction direction;
        /**
         * Defaults are top side, centered, side offset 4, align offset 0, max width 24 em, no open
         * or close delay, a 400 ms skip delay (400_000_000 ns), arrow, hoverable and enabled all
         * on, and AUTO direction.
         */
        public Options() { this(Side.TOP, Align.CENTER, 4, 0, 24f, 0L, 0L, 400_000_000L, true, true, true, TextPolicy.Direction.AUTO); }
        private Options(Side side, Align align, int sideOffset, int alignOffset, float maxWidthEm, long openDelayNanos, long closeDelayNanos, long skipDelayNanos, boolean arrow, boolean hoverable, boolean enabled, TextPolicy.Direction direction) {
            this.side = Objects.requireNonNull(side); this.align = Objects.requireNonNull(align); this.direction = Objects.requireNonNull(direction);
            // NaN or infinite width, width of zero or less, and any negative delay are rejected.
            // The offsets are not checked and may be negative.
            if (!Float.isFinite(maxWidthEm) || maxWidthEm <= 0 || openDelayNanos < 0 || closeDelayNanos < 0 || skipDelayNanos < 0) throw new IllegalArgumentException("无效提示宽度或延迟");
            this.sideOffset = sideOffset; this.alignOffset = alignOffset; this.maxWidthEm = maxWidthEm; this.openDelayNanos = openDelayNanos; this.closeDelayNanos = closeDelayNanos; this.skipDelayNanos = skipDelayNanos; this.arrow = arrow; this.hoverable = hoverable; this.enabled = enabled;
        }
        /**
         * Each modifier copies every other field and re-runs the constructor checks, so for
         * example timing(-1, 0, 0) throws.
         */
        public Options placement(Side side, Align align, int sideOffset, int alignOffset) { return new Options(side, align, sideOffset, alignOffset, maxWidthEm, openDelayNanos, closeDelayNanos, skipDelayNanos, arrow, hoverable, enabled, direction); }
        public Options timing(long open, long close, long skip) { return new Options(side, align, sideOffset, alignOffset, maxWidthEm, open, close, skip, arrow, hoverable, enabled, direction); }
        public Options width(float value) { return new Options(side, align, sideOffset, alignOffset, value, openDelayNanos, closeDelayNanos, skipDelayNanos, arrow, hoverable, enabled, direction); }
        public Options arrow(boolean value) { return new Options(side, align, sideOffset, alignOffset, maxWidthEm, openDelayNanos, closeDelayNanos, skipDelayNanos, value, hoverable, enabled, direction); }
        public Options hoverable(boolean value) { return new Options(side, align, sideOffset, alignOffset, maxWidthEm, openDelayNanos, closeDelayNanos, skipDelayNanos, arrow, value, enabled, direction); }
        public Options enabled(boolean value) { return new Options(side, align, sideOffset, alignOffset, maxWidthEm, openDelayNanos, closeDelayNanos, skipDelayNanos, arrow, hoverable, value, direction); }
        public Options direction(TextPolicy.Direction value) { return new Options(side, align, sideOffset, alignOffset, maxWidthEm, openDelayNanos, closeDelayNanos, skipDelayNanos, arrow, hoverable, enabled, value); }
    }

    /** 绑定期不可变提示声明。 */
    public static final class Hint {
        public final Content content; public final Options options; public final SceneTheme theme;
        /**
         * All three parts are required.
         */
        public Hint(Content content, Options options, SceneTheme theme) { this.content = Objects.requireNonNull(content); this.options = Objects.requireNonNull(options); this.theme = Objects.requireNonNull(theme); }
    }

    /**
     * Options::new acts as the options signal, so each read of it yields a fresh default Options.
     */
    public static SceneNode attach(ScenePageContext page, SceneNode trigger, ReadableSignal<Content> content) { return attach(page, trigger, content, Options::new); }
    /**
     * The theme follows the page's theme signal.
     */
    public static SceneNode attach(ScenePageContext page, SceneNode trigger, ReadableSignal<Content> content, ReadableSignal<Options> options) { return attach(page, trigger, content, options, page.theme()); }
    public static SceneNode attach(ScenePageContext page, SceneNode trigger, ReadableSignal<Content> content, ReadableSignal<Options> options, ReadableSignal<SceneTheme> theme) {
        // The write check on the page's domain runs before the binding is added; a null page
        // throws first.
        Objects.requireNonNull(page).domain().checkWrite();
        // Returns whatever trigger.bind returns after the tooltip binding is attached.
        return Objects.requireNonNull(trigger).bind(NodeBinding.tooltip(content, options, theme));
    }
}
