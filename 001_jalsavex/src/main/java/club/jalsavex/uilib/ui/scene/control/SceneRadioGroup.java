/*
 * Renders a signal-driven list of keyed options as a radio list or a segmented control. Selection
 * is never stored here: checked state reads the selected signal, and the change consumer goes to
 * SceneChoiceNavigation along with the nodes map. The repeat binding creates one control per key
 * and registers it in nodes, and a click calls navigation.select(key). A child owner of the page
 * scope owns the node, so the computed signals and items are released together with it.
 */
package club.jalsavex.uilib.ui.scene.control;

import club.jalsavex.uilib.ui.reactive.Owner;
import club.jalsavex.uilib.ui.reactive.ReadableSignal;
import club.jalsavex.uilib.ui.scene.host.ScenePageContext;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.semantics.SceneSemantics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public final class SceneRadioGroup<K> {
    public enum Variant {RADIO,SEGMENTED}
    /**
     * Immutable. variant() returns a new instance instead of changing this one, and the default
     * variant is RADIO.
     */
    public static final class Options {final Variant variant;
        public Options(){this(Variant.RADIO);}private Options(Variant variant){this.variant=variant;}
        public Options variant(Variant value){return new Options(Objects.requireNonNull(value,"单选组外观"));}
    }
    /**
     * The key, name and enabled sources are all non-null. The two-argument form makes the option
     * always enabled.
     */
    public static final class Option<K>{public final K key;public final ReadableSignal<String> name;public final ReadableSignal<Boolean> enabled;public Option(K key,ReadableSignal<String> name,ReadableSignal<Boolean> enabled){this.key=Objects.requireNonNull(key,"选项键");this.name=Objects.requireNonNull(name,"名称");this.enabled=Objects.requireNonNull(enabled,"可用来源");}public Option(K key,ReadableSignal<String> name){this(key,name,()->true);}}
    /**
     * Maps each rendered key to its current item and is shared with the navigation helper. Entries
     * are added when an item is created and removed when that item is disposed.
     */
    private final Map<K,SceneNode> nodes=new HashMap<>();private final SceneNode node;
    private SceneRadioGroup(ScenePageContext page,ReadableSignal<List<Option<K>>> options,ReadableSignal<K> selected,Consumer<K> change,ReadableSignal<Options> appearance,ReadableSignal<SceneTheme> theme,SceneTextPolicy policy){
        Owner owner=page.scope().child();
        // A null Options value from the appearance signal throws when this computed value is
        // evaluated.
        ReadableSignal<Variant> variant=page.domain().computed(owner,()->Objects.requireNonNull(appearance.get(),"单选组选项").variant);
        ReadableSignal<SceneAppearance.Palette> colors=page.domain().computed(owner,()->new SceneAppearance.Palette(theme.get()));
        SceneChoiceNavigation<Option<K>,K> navigation=new SceneChoiceNavigation<>(page,options,option->option.key,option->option.enabled.get(),nodes,selected,change,true);
        node=new SceneNode().size(Size.fill(1),Size.natural()).own(owner);
        SceneRadioGroupPresentation.install(node,navigation,variant,colors);
        // The semantics count follows the current size of the options list.
        node.bind(NodeBinding.semantics(()->SceneSemantics.builder(SceneSemantics.Role.RADIO_GROUP).count(options.get().size()).actions().build()));
        // The key is captured once when the item is created, while checked, the name and the
        // enabled state read current.get() each time. The two-argument remove deletes the map
        // entry only while it still points to this item, so a later item under the same key is
        // kept. Segmented items take their natural width, while radio items fill the row.
        node.bind(NodeBinding.repeat(options,option->option.key,current->{K key=current.get().key;ReadableSignal<Boolean> checked=()->Objects.equals(selected.get(),current.get().key);SceneNode item=SceneRadioOptionControl.create(page,()->current.get().name.get(),theme,colors,variant,checked,policy,()->navigation.select(key));item.bind(NodeBinding.value(()->variant.get()==Variant.SEGMENTED,(self,segmented)->self.size(segmented?Size.natural():Size.fill(1),Size.natural())));item.bind(NodeBinding.value(()->current.get().enabled.get(),SceneNode::enabled));nodes.put(key,item);item.own(()->nodes.remove(key,item));return item;}));
    }
    public static <K> SceneRadioGroup<K> create(ScenePageContext page,ReadableSignal<List<Option<K>>> options,ReadableSignal<K> selected,Consumer<K> change,ReadableSignal<SceneTheme> theme){return create(page,options,selected,change,theme,SceneTextPolicy.WRAP);}
    /**
     * Uses default Options, which gives the RADIO variant.
     */
    public static <K> SceneRadioGroup<K> create(ScenePageContext page,ReadableSignal<List<Option<K>>> options,ReadableSignal<K> selected,Consumer<K> change,ReadableSignal<SceneTheme> theme,SceneTextPolicy policy){return create(page,options,selected,change,()->new Options(),theme,policy);}
    /**
     * Falls back to the page theme and, through the next overload, the WRAP text policy.
     */
    public static <K> SceneRadioGroup<K> create(ScenePageContext page,ReadableSignal<List<Option<K>>> options,ReadableSignal<K> selected,Consumer<K> change){return create(page,options,selected,change,page.theme());}
    public static <K> SceneRadioGroup<K> create(ScenePageContext page,ReadableSignal<List<Option<K>>> options,ReadableSignal<K> selected,Consumer<K> change,SceneTextPolicy policy){return create(page,options,selected,change,page.theme(),policy);}
    public static <K> SceneRadioGroup<K> create(ScenePageContext page,ReadableSignal<List<Option<K>>> options,ReadableSignal<K> selected,Consumer<K> change,Options appearance){Objects.requireNonNull(appearance,"单选组选项");return create(page,options,selected,change,()->appearance,page.theme());}
    public static <K> SceneRadioGroup<K> create(ScenePageContext page,ReadableSignal<List<Option<K>>> options,ReadableSignal<K> selected,Consumer<K> change,ReadableSignal<Options> appearance,ReadableSignal<SceneTheme> theme){return create(page,options,selected,change,appearance,theme,SceneTextPolicy.WRAP);}
    /**
     * Every overload ends here. Write access is checked and all arguments are null-checked before
     * any node is built.
     */
    public static <K> SceneRadioGroup<K> create(ScenePageContext page,ReadableSignal<List<Option<K>>> options,ReadableSignal<K> selected,Consumer<K> change,ReadableSignal<Options> appearance,ReadableSignal<SceneTheme> theme,SceneTextPolicy policy){Objects.requireNonNull(page,"page").domain().checkWrite();return new SceneRadioGroup<>(page,Objects.requireNonNull(options,"选项来源"),Objects.requireNonNull(selected,"选中来源"),Objects.requireNonNull(change,"选择意图"),Objects.requireNonNull(appearance,"单选组选项"),Objects.requireNonNull(theme,"主题"),Objects.requireNonNull(policy,"文案策略"));}
    public SceneNode node(){return node;}
}
