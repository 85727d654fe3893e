/*
 * Shows a capped stack of toast or notification cards in an overlay layer pinned to one corner or
 * edge of the viewport. show() checks its input, wraps the message in a Handle with its own open
 * signal, and publishes a new unmodifiable list in entries. The layer's repeat binding renders
 * visible() as cards, and a card leaves when its Handle is dismissed by a button, an action or its
 * timer. Every mutating call first checks write access on the page domain. Disposing the child
 * scope empties the list.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.reactive.Signal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneLayouts;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.PresenceOptions;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.BindingActivation;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class SceneNotifications {
    public enum Mode {TOAST, NOTIFICATION}

    public enum Position {TOP_START, TOP_CENTER, TOP_END, BOTTOM_START, BOTTOM_CENTER, BOTTOM_END}

    /**
     * Immutable layout settings in em units, converted to pixels with the theme's logicalEm. The
     * one-argument constructor uses width 24, inset 1, gap 0.6 and left-to-right. The other
     * rejects non-finite values, a width of 0 or less, and a negative inset or gap.
     */
    public static final class Options {
        public final Position position;
        public final float widthEm;
        public final float insetEm;
        public final float gapEm;
        public final boolean rightToLeft;
        public Options(Position position){this(position,24f,1f,0.6f,false);}
        public Options(Position position, float widthEm, float insetEm, float gapEm, boolean rightToLeft) {
            this.position=Objects.requireNonNull(position,"通知位置");
            if(!Float.isFinite(widthEm)||widthEm<=0||!Float.isFinite(insetEm)||insetEm<0||!Float.isFinite(gapEm)||gapEm<0)throw new IllegalArgumentException("通知宽度须为正，边距与间距须非负且有限");this.widthEm=widthEm;this.insetEm=insetEm;this.gapEm=gapEm;this.rightToLeft=rightToLeft;}
    }

    /**
     * Per-message state. open starts true and is only set false by dismiss(), which removes the
     * handle from visible() and so from the rendered list.
     */
    public final class Handle {
        private final ReadableSignal<SceneNotice.Message> message; private final long durationNanos; private final ReadableSignal<String> actionText; private final SceneCommand action;
        private final Signal<Boolean> open = page.domain().signal(true);
        private Handle(ReadableSignal<SceneNotice.Message> message,long durationNanos,ReadableSignal<String> actionText,SceneCommand action){this.message=message;this.durationNanos=durationNanos;this.actionText=actionText;this.action=action;}
        /**
         * isOpen reports false after the scope is disposed, whatever the signal holds. dismiss()
         * then does nothing, but it still requires write access.
         */
        public boolean isOpen(){return !scope.isDisposed()&&open.get();}public void dismiss(){page.domain().checkWrite();if(!scope.isDisposed())open.set(false);}
    }

    private final ScenePageContext page; private final ReadableSignal<SceneTheme> theme; private final Mode mode; private final int capacity; private final ReadableSignal<Options> options; private final ReadableSignal<String> closeText; private final Owner scope; private final Signal<List<Handle>> entries; private final SceneNode node;
    /**
     * capacity must be at least 1, because show() evicts by index 0 when the list is full.
     */
    private SceneNotifications(ScenePageContext page,ReadableSignal<SceneTheme> theme,Mode mode,int capacity,ReadableSignal<Options> options,ReadableSignal<String> closeText){this.page=Objects.requireNonNull(page);page.domain().checkWrite();this.theme=Objects.requireNonNull(theme);this.mode=Objects.requireNonNull(mode);if(capacity<1)throw new IllegalArgumentException("通知容量须为正");this.capacity=capacity;this.options=Objects.requireNonNull(options);this.closeText=Objects.requireNonNull(closeText);this.scope=page.scope().child();this.entries=page.domain().signal(Collections.emptyList());
        // The presence budget equals capacity. TOAST layers are PASSIVE while NOTIFICATION layers
        // are TARGETS_ONLY, and the box is recomputed by position() on each layout.
        ReadableSignal<PresenceOptions> presence=()->new PresenceOptions(theme.get().feedbackMotion).budget(capacity);this.node=SceneLayer.create(page,()->new SceneLayer.Policy(0,mode==Mode.TOAST?SceneLayer.Participation.PASSIVE:SceneLayer.Participation.TARGETS_ONLY),(self,source,viewport,size)->position(viewport,size.width,size.height),Collections.singletonList(options))
                .bind(NodeBinding.value(()->Math.round(options.get().widthEm*theme.get().textStyle.logicalEm),(self,width)->self.size(Size.fill(1).bounds(0,width),Size.natural()))).bind(NodeBinding.value(()->Math.round(options.get().gapEm*theme.get().textStyle.logicalEm),SceneNode::gap)).bind((runtime,self,owner)->new BindingActivation() {@Override public void refresh(){}
                    // When the binding closes, entries with a positive duration are dismissed,
                    // while entries with duration 0 stay open. The repeat is keyed by Handle
                    // identity, so each handle keeps its own card.
                    @Override public void close(){for(Handle entry:entries.get())if(entry.durationNanos>0)entry.dismiss();}}) .bind(NodeBinding.repeat(this::visible,entry->entry,entry->card(entry.get()),presence)).bind(SceneMotion.layoutPositions(()->theme.get().spatialMotion)).own(scope);
        scope.own(()->entries.set(Collections.emptyList()));}
    public static SceneNotifications create(ScenePageContext page,ReadableSignal<SceneTheme> theme,Mode mode,int capacity,ReadableSignal<Options> options,ReadableSignal<String> closeText){return new SceneNotifications(page,theme,mode,capacity,options,closeText);}
    /**
     * Toasts get an empty close text because card() adds a close button only in NOTIFICATION mode.
     */
    public static SceneNotifications createToast(ScenePageContext page,ReadableSignal<SceneTheme> theme,int capacity,ReadableSignal<Options> options){return create(page,theme,Mode.TOAST,capacity,options,()->"");}
    public SceneNode node(){return node;}
    public Handle show(ReadableSignal<SceneNotice.Message> message,long durationNanos){return show(message,durationNanos,null,null);}
    /**
     * durationNanos 0 means the card has no timer, and actionText and action must both be given or
     * both be null. Toasts reject an action. Only open handles count toward capacity. For example,
     * with capacity 3 and three open entries, a fourth call dismisses and removes the oldest,
     * leaving three.
     */
    public Handle show(ReadableSignal<SceneNotice.Message> message,long durationNanos,ReadableSignal<String> actionText,SceneCommand action){page.domain().checkWrite();if(scope.isDisposed())throw new IllegalStateException("通知区已销毁");Objects.requireNonNull(message,"通知内容");if(durationNanos<0)throw new IllegalArgumentException("通知时长不能为负");if((actionText==null)!=(action==null))throw new IllegalArgumentException("操作与文案须同时提供");if(mode==Mode.TOAST&&action!=null)throw new IllegalArgumentException("纯提示不能附带操作");Handle next=new Handle(message,durationNanos,actionText,action);List<Handle> active=visible();if(active.size()==capacity)active.remove(0).dismiss();active.add(next);entries.set(Collections.unmodifiableList(active));return next;}
    /**
     * Dismisses every entry before emptying the list, so each Handle reports isOpen() false
     * afterwards.
     */
    public void clear(){page.domain().checkWrite();if(scope.isDisposed())return;for(Handle entry:entries.get())entry.dismiss();entries.set(Collections.emptyList());}
    /**
     * Returns a fresh mutable list of the still-open handles, in insertion order. Reading each
     * open signal makes any tracking caller depend on it.
     */
    private List<Handle> visible(){List<Handle> active=new ArrayList<>();for(Handle entry:entries.get())if(entry.open.get())active.add(entry);return active;}
    /**
     * The action command is wrapped with beforeExecute(entry::dismiss). In TOAST mode the actions
     * row is not passed to the notice at all. initialEnter makes the card animate on first
     * appearance. When the transient value expires to null after durationNanos, the entry
     * dismisses itself.
     */
    private SceneNode card(Handle entry){SceneAppearance style=new SceneAppearance(page,theme);SceneNode actions=SceneLayouts.wrap(()->Math.round(theme.get().gap*0.5f));if(entry.action!=null){SceneCommand command=entry.action.beforeExecute(entry::dismiss);actions.add(style.action(entry.actionText,null,command,SceneAppearance.Role.OUTLINE));}if(mode==Mode.NOTIFICATION)actions.add(style.action(closeText,null,entry::dismiss,SceneAppearance.Role.GHOST));SceneNode content=SceneNotice.create(page,theme,entry.message,mode==Mode.NOTIFICATION?actions:null).bind(NodeBinding.value(()->theme.get().padding,SceneNode::padding));SceneNode card=style.card(content).bind(NodeBinding.presence(()->true,()->new PresenceOptions(theme.get().feedbackMotion).initialEnter(true))).own(style.scope);if(entry.durationNanos>0)card.bind(NodeBinding.transientValue(()->entry,entry.durationNanos,(self,shown)->{if(shown==null)entry.dismiss();}));return card;}
    /**
     * end != rightToLeft mirrors START and END for right-to-left. For a viewport at x 0 with width
     * 1000, a card 400 wide and an inset of 16, x is 300 when centered, 584 on the end side and 16
     * on the start side. TOP_START with rightToLeft therefore lands at 584. Bottom positions
     * subtract height and inset from the viewport's bottom edge.
     */
    private LayoutBox position(LayoutBox viewport,int width,int height){Options policy=options.get();int inset=Math.round(policy.insetEm*theme.get().textStyle.logicalEm);boolean bottom=policy.position==Position.BOTTOM_START||policy.position==Position.BOTTOM_CENTER||policy.position==Position.BOTTOM_END;boolean center=policy.position==Position.TOP_CENTER||policy.position==Position.BOTTOM_CENTER;boolean end=policy.position==Position.TOP_END||policy.position==Position.BOTTOM_END;int x=center?viewport.x+(viewport.width-width)/2:end!=policy.rightToLeft?viewport.x+viewport.width-width-inset:viewport.x+inset;int y=bottom?viewport.y+viewport.height-height-inset:viewport.y+inset;return new LayoutBox(x,y,width,height);}}
