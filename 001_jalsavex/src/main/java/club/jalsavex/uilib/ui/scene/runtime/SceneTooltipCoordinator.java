/*
 * Decides which tooltip, if any, is shown and when, from the current hover and keyboard focus. A
 * trigger comes from an explicit registration on the node or its nearest ancestor, or from a hint
 * the node's control supplies on demand, and each trigger is tracked as an Entry bound to the
 * node's mount. Each prepare resolves the hovered and focused entries and requests a tooltip when
 * one of them is newly entered. It starts or cancels a close timer and lays out the frame to
 * paint. Open and close delays are timed by advance as a transition step, which schedule keeps
 * running only while a timer is pending.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.control.SceneTooltip;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;
import club.jalsavex.uilib.ui.scene.text.SceneTextMeasurer;

import java.util.IdentityHashMap;
import java.util.Map;

final class SceneTooltipCoordinator implements SceneTransitions.Step, AutoCloseable {
	/**
	 * One trigger: the mount captured at creation tells whether the entry is still live, and hint
	 * holds the current tooltip content and options.
	 */
	static final class Entry {
		final SceneNode node;
		final MountHandle mount;
		SceneTooltip.Hint hint;
		Entry(SceneRuntime runtime,SceneNode node){this.node=node;mount=runtime.captureMount(node);}
	}

	private final SceneRuntime runtime;
	/**
	 * Identity-keyed registrations, at most one per node; in source they take precedence over
	 * hints supplied by a control.
	 */
	private final Map<SceneNode, Entry> registrations=new IdentityHashMap<>();
	private final SceneTooltipFrame.Layout layout=new SceneTooltipFrame.Layout();
	/**
	 * current is the shown tooltip and pending the one waiting out its open delay; previousHover
	 * and previousFocus hold the entries seen on the last prepare so newly entered triggers can be
	 * detected.
	 */
	private Entry current;
	private Entry pending;
	private Entry previousHover;
	private Entry previousFocus;
	private Entry suppressed;
	private long waitStarted;
	private long waitDelay;
	private long closeStarted;
	private long closeDelay;
	/**
	 * Time of the last hide that closed a visible tooltip; together with warm it lets a tooltip
	 * requested soon afterwards skip its open delay.
	 */
	private long lastClosed;
	private long lastPointer;
	private boolean closing;
	private boolean closed;
	private boolean warm;
	private SceneTooltipFrame frame;

	SceneTooltipCoordinator(SceneRuntime runtime){this.runtime=runtime;}

	Entry register(SceneNode node){
		if(registrations.containsKey(node))throw new IllegalArgumentException("同一触发器不能重复绑定Tooltip");
		Entry entry=new Entry(runtime,node);
		registrations.put(node,entry);
		return entry;
	}

	void remove(Entry entry){
		// The map entry is removed only while it still maps to this entry, so a stale Entry cannot
		// unregister a newer one for the same node.
		if(registrations.get(entry.node)==entry)registrations.remove(entry.node);
		if(closed)return;
		if(current==entry||pending==entry)hide();
		if(previousHover==entry)previousHover=null;
		if(previousFocus==entry)previousFocus=null;
		if(suppressed==entry)suppressed=null;
	}

	private Entry explicit(SceneNode node){
		for(SceneNode n=node;n!=null;n=n.parent()){
			Entry entry=registrations.get(n);
			if(entry!=null)return entry;
		}
		return null;
	}

	private Entry source(SceneNode node,SceneGeometryView geometry){
		if(node==null||!runtime.interactive(node))return null;
		Entry entry=explicit(node);
		if(entry==null&&node.control()!=null){
			// The control's hint is read inside a read-only domain call. reuse returns the same
			// Entry for the node across calls, so identity checks against previousHover and
			// previousFocus do not see it as newly entered every frame.
			var hint=runtime.domain().readOnly(()->node.control().tooltip(node,geometry));
			if(hint!=null){entry=reuse(node);entry.hint=hint;}
		}
		return valid(entry,geometry)?entry:null;
	}

	private Entry reuse(SceneNode node){
		for(Entry entry:new Entry[]{current,pending,previousHover,previousFocus,suppressed})
			if(entry!=null&&entry.node==node&&entry.mount.active())return entry;
		return new Entry(runtime,node);
	}

	private boolean refresh(Entry entry,SceneGeometryView geometry){
		if(entry==null||!entry.mount.active()||!runtime.interactive(entry.node))return false;
		// Registered entries keep the hint already set on them, while control-derived entries
		// query it again so a changed or withdrawn hint takes effect.
		if(registrations.get(entry.node)!=entry)entry.hint=entry.node.control()==null?null:
			runtime.domain().readOnly(()->entry.node.control().tooltip(entry.node,geometry));
		return valid(entry,geometry);
	}

	private boolean valid(Entry entry,SceneGeometryView geometry){
		if(entry==null||!entry.mount.active()||entry.hint==null||!entry.hint.options.enabled||!runtime.interactive(entry.node))return false;
		if(entry.hint.content.text.source.isEmpty()&&entry.hint.content.shortcut.isEmpty())return false;
		var located=geometry.get(entry.node);
		if(located==null)return false;
		// The trigger must keep a positive visible area after clipping to the viewport and to its
		// own clip.
		var visible=located.box.intersect(geometry.viewport());
		if(located.clip!=null)visible=visible.intersect(located.clip);
		return visible.width>0&&visible.height>0;
	}

	void prepare(SceneGeometryView geometry,SceneTextMeasurer text,long metrics){
		if(closed)return;
		Entry hover=source(runtime.pointerRouter().tooltipHovered(geometry),geometry);
		if(hover==null)hover=source(runtime.pointerRouter().passiveHovered(geometry),geometry);
		SceneNode focusNode=runtime.focusRouter().focused().get();
		Entry focus=focusNode!=null&&runtime.focusRouter().focusVisible(focusNode)?source(focusNode,geometry):null;
		if(current!=null&&!refresh(current,geometry))hide();
		if(pending!=null&&!refresh(pending,geometry))pending=null;
		// A hoverable tooltip stays open while the pointer is over it
		if(current!=null&&current.hint.options.hoverable&&frame!=null&&
			runtime.pointerRouter().observesTooltip(frame.anchor,frame.box))hover=current;
		boolean focusEntered=focus!=null&&focus!=previousFocus;
		boolean hoverEntered=hover!=null&&hover!=previousHover;
		long pointerRevision=runtime.pointerRouter().positionRevision();
		// A newly focused entry wins and opens without delay. A newly hovered entry is requested
		// only if the pointer moved since the last prepare or nothing is shown or pending.
		Entry requested=focusEntered?focus:hoverEntered&&(pointerRevision!=lastPointer||current==null&&pending==null)
			?hover:null;
		if(requested!=null){
			if(requested==suppressed)suppressed=null;
			request(requested,focusEntered);
		}
		previousHover=hover;
		previousFocus=focus;
		lastPointer=pointerRevision;
		// A pending request is dropped as soon as neither hover nor focus points at it.
		if(pending!=null&&pending!=hover&&pending!=focus)pending=null;
		if(current!=null&&current!=hover&&current!=focus){
			// The closing flag stops closeStarted from being reset on every frame; coming back to
			// the trigger clears it.
			if(!closing){closing=true;closeStarted=runtime.transitions().now();closeDelay=current.hint.options.closeDelayNanos;}
		}else if(current!=null)closing=false;
		advance(runtime.transitions().now());
		updateFrame(geometry,text,metrics);
		schedule();
	}

	private void request(Entry entry,boolean keyboard){
		// Requesting the shown tooltip again only cancels its close; requesting the pending one
		// again keeps its running open timer.
		if(entry==current){closing=false;return;}
		if(entry==pending)return;
		if(current!=null)hide();
		pending=entry;
		waitStarted=runtime.transitions().now();
		// Grouping: after a visible tooltip closes, another one requested within skipDelayNanos
		// opens at once, so with a skip delay of 300 ms and the last close 200 ms earlier,
		// waitDelay is 0.
		boolean group=warm&&waitStarted-lastClosed<=entry.hint.options.skipDelayNanos;
		waitDelay=keyboard||group?0L:entry.hint.options.openDelayNanos;
	}

	@Override
	public boolean advance(long now){
		if(closed)return false;
		// Promotes pending once its delay has passed; the result is true while an open or close
		// timer is still running.
		if(pending!=null&&now-waitStarted>=waitDelay){current=pending;pending=null;closing=false;runtime.invalidatePaint();}
		if(current!=null&&closing&&now-closeStarted>=closeDelay)hide();
		return pending!=null||closing;
	}

	private void schedule(){
		if(pending==null&&!closing)runtime.transitions().stop(this);
		else runtime.transitions().start(this);
	}

	private void updateFrame(SceneGeometryView geometry,SceneTextMeasurer text,long metrics){
		SceneTooltipFrame next=null;
		if(current!=null&&valid(current,geometry)){
			var located=geometry.get(current.node);
			// The anchor is the visible part of the trigger, the same area that valid checks.
			var anchor=located.box.intersect(geometry.viewport());
			if(located.clip!=null)anchor=anchor.intersect(located.clip);
			var actualAnchor=anchor;
			next=runtime.domain().readOnly(()->layout.prepare(actualAnchor,geometry.viewport(),current.hint,text,metrics));
		}
		// Paint is invalidated only when the frame changes.
		if(frame==null?next!=null:!frame.same(next)){
			frame=next;
			runtime.invalidatePaint();
		}
	}

	private void hide(){
		// Only closing a visible tooltip warms the group; dropping a request that is only pending
		// does not.
		if(current!=null){lastClosed=runtime.transitions().now();warm=true;}
		current=null;pending=null;closing=false;
		if(frame!=null){frame=null;if(!closed)runtime.invalidatePaint();}
	}

	boolean dismiss(){
		if(closed||(current==null&&pending==null))return false;
		// If the dismissed entry is still the visible focus target, it is stored as previousFocus
		// so the next prepare does not see that focus as newly entered and reopen it.
		suppressed=current==null?pending:current;
		SceneNode focusNode=runtime.focusRouter().focused().get();
		if(focusNode!=null&&runtime.focusRouter().focusVisible(focusNode)&&(focusNode==suppressed.node||explicit(focusNode)==suppressed))
			previousFocus=suppressed;
		hide();
		runtime.transitions().stop(this);
		return true;
	}

	void pointerPressed(){dismiss();}

	void paint(SceneNode source,PaintPlanBuilder target){
		// Drawn only when painting the trigger node of the shown tooltip.
		if(frame!=null&&current!=null&&current.node==source)frame.paint(target);
	}

	@Override
	public void close(){
		// After close, remove only unregisters, and prepare, advance and dismiss do nothing.
		closed=true;
		runtime.transitions().stop(this);
		registrations.clear();
		current=null;pending=null;previousHover=null;previousFocus=null;suppressed=null;frame=null;
	}
}
