/*
 * Builds a keyed tab control: a horizontally scrollable header row with one button per tab and a
 * content area that shows only the active tab's content. The tab list is checked for null entries
 * and duplicate keys, and the active key drives header styling, semantics and which content row
 * exists. Clicks go through SceneChoiceNavigation, which receives the selected consumer. Header
 * buttons register themselves in a shared key-to-node map, which the indicator and the panel's
 * labelledBy relation both read. All derived signals live in a child scope owned by the root node.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.ChildPlacements;
import club.jalsavex.uilib.ui.scene.layout.Constraints;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.MeasuredSize;
import club.jalsavex.uilib.ui.scene.layout.SceneChildMeasurer;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** 按键驱动内容的标签，活动标头通过语义关系关联内容. */
public final class SceneTabs<K> {
    /**
     * Root column of header and content; it owns the scope, so destroying it disposes every
     * derived signal.
     */
    private final SceneNode node;
    private final SceneScrollViewport headerViewport;
    public enum Variant{UNDERLINE,SEGMENTED}
    /**
     * Immutable; each setter returns a new copy and rejects null, while the default leaves
     * indicatorMotion null.
     */
    public static final class Options{
        final Variant variant;final MotionSpec indicatorMotion;
        public Options(){this(Variant.UNDERLINE,null);}
        private Options(Variant v,MotionSpec m){variant=v;indicatorMotion=m;}
        public Options variant(Variant v){return new Options(Objects.requireNonNull(v,"标签外观"),indicatorMotion);}
        public Options indicatorMotion(MotionSpec m){return new Options(variant,Objects.requireNonNull(m,"底片动效"));}
    }
    /**
     * content must not return null, because the content repeat rejects a null node.
     */
    public static final class Tab<K>{
        public final K key;public final ReadableSignal<String> title;public final ReadableSignal<Boolean> enabled;public final Supplier<SceneNode> content;
        public Tab(K k,ReadableSignal<String> tt,ReadableSignal<Boolean> e,Supplier<SceneNode> c){key=Objects.requireNonNull(k,"标签键");title=Objects.requireNonNull(tt,"标题来源");enabled=Objects.requireNonNull(e,"可用来源");content=Objects.requireNonNull(c,"内容工厂");}
        /**
         * Same as the main constructor with a tab that is always enabled.
         */
        public Tab(K k,ReadableSignal<String> tt,Supplier<SceneNode> c){this(k,tt,()->Boolean.TRUE,c);}
    }
    /** 标头行条目；tab 为 null 时表示指示器. */
    private static final class HeaderEntry<K>{
        final Tab<K> tab;
        HeaderEntry(Tab<K> tab){this.tab=tab;}
    }
    private SceneTabs(ScenePageContext page,ReadableSignal<List<Tab<K>>> tabs,ReadableSignal<K> active,Consumer<K> selected,ReadableSignal<Options> options,ReadableSignal<SceneTheme> theme){
        Owner scope=page.scope().child();
        ReadableSignal<Variant> variant=page.domain().computed(scope,()->Objects.requireNonNull(options.get(),"标签选项").variant);
        ReadableSignal<SceneControlMetrics> metrics=page.domain().computed(scope,()->theme.get().metrics(SceneControlMetrics.Kind.TABS));
        // Copies the list and rejects null entries and repeated keys, e.g. keys a, b, a throw at
        // the second a.
        ReadableSignal<List<Tab<K>>> validTabs=page.domain().computed(scope,()->{
            List<Tab<K>> copy=new ArrayList<>(Objects.requireNonNull(tabs.get(),"标签来源"));
            Set<K> keys=new HashSet<>();
            for(Tab<K> item:copy){
                Tab<K> tab=Objects.requireNonNull(item,"标签声明");
                if(!keys.add(tab.key))throw new IllegalArgumentException("标签键重复: "+tab.key);
            }
            return Collections.unmodifiableList(copy);
        });
        // Key to header button; entries are added by header rows and removed when their button is
        // disposed.
        Map<K,SceneNode> owners=new HashMap<>();
        SceneChoiceNavigation<Tab<K>,K> navigation=new SceneChoiceNavigation<>(page,validTabs,tab->tab.key,tab->tab.enabled.get(),owners,active,selected,false);
        // The indicator follows the parent of the active button, which is its cell, or nothing
        // when no button is registered for the active key.
        SceneNode headers=SceneTabsHeader.create(page,variant,options,theme,()->{
            SceneNode owner=owners.get(active.get());
            return owner==null?null:owner.parent();
        });
        // Segmented gap is half of iconGap, at least 1: iconGap 6 gives 3, iconGap 1 gives 0 and
        // then 1. Underline uses the plain gap.
        headers.bind(NodeBinding.value(()->variant.get()==Variant.SEGMENTED?Math.max(1,metrics.get().iconGap/2):metrics.get().gap,SceneNode::defaultGap));
        // Segmented padding is a third of the metric padding, at least 1 (8 gives 2); underline
        // has no padding.
        headers.bind(NodeBinding.value(()->variant.get()==Variant.SEGMENTED?Math.max(1,metrics.get().padding/3):0,SceneNode::defaultPadding));
        ReadableSignal<SceneAppearance.Palette> colors=page.domain().computed(scope,()->new SceneAppearance.Palette(theme.get()));
        // Underline keeps the base theme, while segmented gives the buttons a theme rebuilt by
        // withColors with several color slots set to 0.
        ReadableSignal<SceneTheme> headerTheme=page.domain().computed(scope,()->{
                SceneTheme base=theme.get();
                if(variant.get()==Variant.UNDERLINE)return base;
                SceneAppearance.Palette palette=colors.get();
                return base.withColors(base.panel,0,0,0,0,0,palette.muted,base.tooltip,base.tooltipText);
            });
        SceneNode indicator=SceneTabsHeader.indicator(headers);
        ReadableSignal<List<HeaderEntry<K>>> headerEntries=page.domain().computed(scope,()->{
                List<HeaderEntry<K>> result=new ArrayList<>();
                result.add(new HeaderEntry<>(null));
                for(Tab<K> tab:validTabs.get())result.add(new HeaderEntry<>(tab));
                return result;
            });
        // Rows are keyed by tab key, and the indicator by itself, so existing cells survive
        // reordering.
        headers.bind(NodeBinding.repeat(headerEntries,item->item.tab==null?indicator:item.tab.key,rowSource->{
                if(rowSource.get().tab==null)return indicator;
                // Reading through rowSource lets a replaced Tab with the same key update title and
                // enabled state; the key is captured once because a row's key never changes.
                ReadableSignal<Tab<K>> tab=()->rowSource.get().tab;
                K key=tab.get().key;
                SceneNode button=SceneButton.create(page,()->tab.get().title.get(),headerTheme,()->navigation.select(key),SceneTextPolicy.ELLIPSIS_SINGLE_LINE)
                        .size(Size.natural(),Size.natural());
                button.bind(NodeBinding.value(metrics,(node,value)->node.defaultPadding(value.padding).defaultGap(value.iconGap)));
                // In segmented mode the active label uses the palette text color and the others
                // use muted.
                button.bind(NodeBinding.value(()->variant.get()==Variant.SEGMENTED?metrics.get().textStyle.withColor(Objects.equals(active.get(),key)?colors.get().text:colors.get().muted):metrics.get().textStyle,SceneNode::defaultStyle));
                button.bind(NodeBinding.value(()->tab.get().enabled.get(),SceneNode::enabled));
                // Position is 1-based and found with indexOf, e.g. the second of three tabs
                // reports 2 of 3.
                button.bind(NodeBinding.semantics(()->SceneSemantics.builder(SceneSemantics.Role.TAB).name(tab.get().title.get()).selected(Objects.equals(active.get(),key)).position(validTabs.get().indexOf(tab.get())+1,validTabs.get().size()).actions(SceneSemantics.Action.FOCUS,SceneSemantics.Action.ACTIVATE,SceneSemantics.Action.SELECT).build()));
                // remove(key, button) only drops the entry if it still maps to this button, so a
                // newer button registered under the same key stays.
                owners.put(key,button);button.own(()->owners.remove(key,button));
                SceneNode cell=new SceneNode().size(Size.natural(),Size.natural());
                // Animates 0 to 1 only for the active tab in the underline variant and feeds the
                // underline alpha.
                ReadableSignal<Float> marker=SceneControlMotion.progress(cell,theme,()->variant.get()==Variant.UNDERLINE&&Objects.equals(active.get(),key)?1f:0f,false);
                Label decoration=new Label(button,theme,marker,variant,colors);
                // The cell's control lays out the button and paints the decoration; the surface is
                // then installed on the cell.
                cell.control(decoration).add(button);
                decoration.surface.install(cell);
                return cell;
            }));
        SceneScrollArea.Area headerScroller=SceneScrollArea.create(page,headers,()->new SceneScrollArea.Options().axes(SceneScrollArea.Axes.HORIZONTAL),theme);
        headerScroller.node().size(Size.fill(1),Size.natural());
        headerViewport=SceneScrollViewport.of(page,headerScroller.viewport(SceneNode.Axis.ROW),SceneNode.Axis.ROW);
        // Navigation is the control of the header wrapper, so it spans the whole scrollable row.
        SceneNode header=new SceneNode().size(Size.fill(1),Size.natural()).control(navigation).add(headerScroller.node());
        header.bind(NodeBinding.semantics(()->SceneSemantics.builder(SceneSemantics.Role.TAB_LIST).count(validTabs.get().size()).actions().build()));
        // Holds zero or one tab; a key that matches no tab, e.g. after its tab is removed, gives
        // an empty list, no content and no panel semantics.
        ReadableSignal<List<Tab<K>>> activeList=page.domain().computed(scope,()->{
                K key=active.get();
                for(Tab<K> tab:validTabs.get()) if(Objects.equals(key,tab.key))return Collections.singletonList(tab);
                return Collections.emptyList();
            });
        SceneNode content=new SceneNode().size(Size.fill(1),Size.fill(1));
        // Keyed by tab key, so switching tabs removes the old row and calls the new tab's
        // supplier.
        content.bind(NodeBinding.repeat(activeList,tab->tab.key,rowTab->Objects.requireNonNull(rowTab.get().content.get(),"标签内容产物")));
        content.bind(NodeBinding.semantics(()->{
                    // Reading the interaction revision recomputes the panel semantics on
                    // interaction changes, so a header registered later in owners is still linked.
                    page.runtime().interactionRevision().get();
                    if(activeList.get().isEmpty())return null;
                    SceneSemantics.Builder panel=SceneSemantics.builder(SceneSemantics.Role.TAB_PANEL);
                    SceneNode headerOwner=owners.get(activeList.get().get(0).key);
                    if(headerOwner!=null)panel.labelledBy(headerOwner);
                    return panel.build();
                }));
        // The panel itself takes focus only when there is content without a focusable descendant;
        // the setter skips writes that change nothing.
        content.bind(NodeBinding.value(()->{
                    page.runtime().interactionRevision().get();
                    return !activeList.get().isEmpty()&&!hasFocusableChild(content);
                },(node,focusable)->{if(node.focusable()!=focusable)node.focusable(focusable);}));
        node=new SceneNode().size(Size.fill(1),Size.fill(1)).own(scope).add(header).add(content);
        node.bind(NodeBinding.value(()->metrics.get().gap,SceneNode::defaultGap));
    }
    public static <K> SceneTabs<K> create(ScenePageContext page,ReadableSignal<List<Tab<K>>> tabs,ReadableSignal<K> active,Consumer<K> selected,ReadableSignal<SceneTheme> theme){return create(page,tabs,active,selected,()->new Options(),theme);}
    public static <K> SceneTabs<K> create(ScenePageContext page,ReadableSignal<List<Tab<K>>> tabs,ReadableSignal<K> active,Consumer<K> selected,Options options){Objects.requireNonNull(options,"标签选项");return create(page,tabs,active,selected,()->options,page.theme());}
    public static <K> SceneTabs<K> create(ScenePageContext page,ReadableSignal<List<Tab<K>>> tabs,ReadableSignal<K> active,Consumer<K> selected,ReadableSignal<Options> options,ReadableSignal<SceneTheme> theme){
        // Write access is checked before any node or signal is created.
        Objects.requireNonNull(page,"page").domain().checkWrite();
        return new SceneTabs<>(page,Objects.requireNonNull(tabs,"标签来源"),Objects.requireNonNull(active,"活动来源"),Objects.requireNonNull(selected,"切换意图"),Objects.requireNonNull(options,"标签选项"),Objects.requireNonNull(theme,"主题"));
    }
    public static <K> SceneTabs<K> create(ScenePageContext page,ReadableSignal<List<Tab<K>>> tabs,ReadableSignal<K> active,Consumer<K> selected){return create(page,tabs,active,selected,page.theme());}
    /**
     * Depth-first search that ignores hidden, disabled or destroyed children and does not descend
     * into them.
     */
    private static boolean hasFocusableChild(SceneNode owner){for(SceneNode child:owner.children())if(child.visible()&&child.enabled()&&!child.destroyed()&&(child.focusable()||hasFocusableChild(child)))return true;return false;}

    private static final class Label implements SceneControl{
        private final SceneNode button;private final ReadableSignal<SceneTheme> theme;private final ReadableSignal<Float> marker;private final ReadableSignal<Variant> variant;private final SceneAppearance.Surface surface;

        /**
         * Segmented only: when the ghost surface would fill, the palette text color is used with
         * alpha 0x14 (20 of 255); otherwise there is no fill.
         */
        Label(SceneNode button,ReadableSignal<SceneTheme> theme,ReadableSignal<Float> marker,ReadableSignal<Variant> variant,ReadableSignal<SceneAppearance.Palette> colors){this.button=button;this.theme=theme;this.marker=marker;this.variant=variant;surface=new SceneAppearance.Surface(colors,SceneAppearance.Role.GHOST,button,()->false){@Override int fill(SceneNode node){if(variant.get()!=Variant.SEGMENTED||super.fill(node)==0)return 0;return colors.get().text&0x00ffffff|0x14000000;}};}
        @Override public List<ReadableSignal<?>> measureDependencies(SceneNode node){return Collections.singletonList(variant);}
        /**
         * Reserves 2 units below the button for the underline.
         */
        private int underline(){return variant.get()==Variant.UNDERLINE?2:0;}
        @Override public List<ReadableSignal<?>> paintDependencies(SceneNode node){return Arrays.asList(theme,marker);}
        @Override public MeasuredSize measure(SceneNode node,Constraints limits,SceneTextMeasurer text){return new MeasuredSize(0,0);}
        /**
         * Button size plus the underline space, e.g. 80x24 in underline mode measures 80x26.
         */
        @Override public MeasuredSize measure(SceneNode node,Constraints limits,SceneTextMeasurer text,SceneChildMeasurer children){MeasuredSize size=children.measureChild(button,limits);return new MeasuredSize(size.width,size.height+underline());}
        /**
         * Insets the button by the padding on every side and keeps the underline strip at the
         * bottom free: box 100x30, padding 2 gives 96x24 at (2,2); sizes never go below 0.
         */
        @Override public ChildPlacements arrange(SceneNode node,LayoutBox box,SceneChildMeasurer children){return new ChildPlacements(Collections.singletonList(new ChildPlacements.Entry(button,new LayoutBox(node.padding(),node.padding(),Math.max(0,box.width-node.padding()*2),Math.max(0,box.height-node.padding()*2-underline())))));}
        /**
         * Segmented paints the surface; underline paints a strip at most 2 high at the bottom in
         * the focus color, with alpha scaled by marker, e.g. alpha 255 and marker 0.5 round to
         * 128. Nothing is drawn at alpha 0 or without geometry.
         */
        @Override public void paint(SceneNode node,SceneGeometryView geometry,PaintPlanBuilder paint){if(variant.get()==Variant.SEGMENTED){surface.paint(node,geometry,paint);return;}SceneGeometryView.Entry entry=geometry.get(node);int color=theme.get().focus;int alpha=Math.round((color>>>24)*Math.max(0f,Math.min(1f,marker.get())));if(alpha>0&&entry!=null)paint.add(PaintCommand.rect(new LayoutBox(entry.box.x,entry.box.y+Math.max(0,entry.box.height-2),entry.box.width,Math.min(2,entry.box.height)),entry.clip,color&0x00ffffff|alpha<<24));}
    }
    public SceneNode node(){return node;}
    public SceneScrollViewport headerViewport(){return headerViewport;}
}
