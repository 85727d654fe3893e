/*
 * Moves focus in one direction across a scene and lets container focus traversals take part.
 * Traversals on the source's ancestors get the move first, innermost outward. After them,
 * interactive candidates under the roots are gathered and ordered by SceneFocusGeometry from the
 * source's box. The nearest candidate is focused directly, or its traversal takes over through a
 * nested directional cursor. Between prepare calls the search keeps its place through the nested
 * cursor, the enclosing index and the exhausted and ordinary sets.
 */
package club.jalsavex.uilib.ui.scene.runtime;

import club.jalsavex.uilib.ui.scene.input.SceneFocusGeometry;
import club.jalsavex.uilib.ui.scene.input.SceneFocusTraversal;
import club.jalsavex.uilib.ui.scene.input.SceneNavigationEvent;
import club.jalsavex.uilib.ui.scene.layout.LayoutBox;
import club.jalsavex.uilib.ui.scene.layout.SceneGeometryView;
import club.jalsavex.uilib.ui.scene.node.SceneNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SceneSpatialNavigation implements SceneFocusTraversal.Cursor, SceneFocusTraversal.DirectionalCursor {
	private final SceneRuntime runtime;
	private final List<SceneNode> roots;
	/**
	 * Ancestors of the source, itself included, that expose a traversal, innermost first; inside
	 * indexes the next one to try.
	 */
	private final List<SceneNode> enclosing=new ArrayList<>();
	private final MountHandle source;
	private final SceneNavigationEvent direction;
	private final LayoutBox fallbackOrigin;
	/**
	 * Traversal owners whose nested cursor finished without a target; collect skips them together
	 * with their subtree.
	 */
	private final Set<SceneNode> exhausted=new HashSet<>();
	/**
	 * Nodes whose traversal declined to begin a directional cursor; collect treats them as plain
	 * containers and visits their children.
	 */
	private final Set<SceneNode> ordinary=new HashSet<>();
	private int inside;
	/**
	 * The nested cursor driving the search, paired with boundary, the mount of the node that owns
	 * it; the two are set and cleared together.
	 */
	private SceneFocusTraversal.DirectionalCursor cursor;
	private MountHandle boundary;
	private boolean closed;

	SceneSpatialNavigation(SceneRuntime runtime,List<SceneNode> roots,MountHandle source,SceneNavigationEvent
		direction) {
		this(runtime,roots,source,direction,null);
		// The walk goes from the source upward, so the innermost traversal comes first. The
		// five-argument constructor leaves this list empty, so only the candidate pass runs.
		for(SceneNode node=source.node();node!=null;node=node.parent())
			if(traversal(node)!=null)enclosing.add(node);
	}

	SceneSpatialNavigation(SceneRuntime runtime,List<SceneNode> roots,MountHandle source,SceneNavigationEvent
		direction,LayoutBox origin) {
		this.runtime=runtime;
		this.roots=new ArrayList<>(roots);
		this.source=source;
		this.direction=direction;
		this.fallbackOrigin=origin;
	}

	private SceneFocusTraversal traversal(SceneNode node){
		return node.control() == null ? null : node.control().focusTraversal(node);
	}

	@Override
	public SceneFocusTraversal.Result prepare() {
		if(closed||!source.active()||!runtime.interactive(source.node()))
			return SceneFocusTraversal.Result.cancelled();
		var geometry=runtime.navigationGeometry();
		if(geometry==null)return SceneFocusTraversal.Result.waiting();
		return prepare(geometry);
	}

	@Override
	public SceneFocusTraversal.Result prepare(SceneGeometryView worldGeometry) {
		if(closed||!source.active()||!runtime.interactive(source.node()))
			return SceneFocusTraversal.Result.cancelled();
		SceneGeometryView geometry=worldGeometry.world();
		// Without geometry for the source in this batch, the origin box given at construction is
		// used; with neither, the move is cancelled.
		var origin= geometry.get(source.node()) == null ? fallbackOrigin : geometry.get(source.node()).box;
		if(origin==null)return SceneFocusTraversal.Result.cancelled();
		while(!closed){
			if(cursor!=null){
				// The owner of the nested cursor may have unmounted or stopped being interactive
				// since the last call; the move is then abandoned.
				if(!boundary.active()||!runtime.interactive(boundary.node()))
					return SceneFocusTraversal.Result.cancelled();
				SceneFocusTraversal.Result boundaryResult=cursor.prepare(geometry);
				if(closed)return SceneFocusTraversal.Result.cancelled();
				if(boundaryResult.status == SceneFocusTraversal.Result.Status.WAITING ||
					boundaryResult.status == SceneFocusTraversal.Result.Status.CANCELLED)return boundaryResult;
				if(boundaryResult.status== SceneFocusTraversal.Result.Status.READY){
					SceneNode target=boundaryResult.target;
					// A ready target is accepted only if it belongs to this runtime, can take
					// focus now and lies inside the boundary node's subtree.
					if(target.runtime()!=runtime||!target.focusable()||!runtime.interactive(target)||
						!contains(boundary.node(),target))
						return SceneFocusTraversal.Result.cancelled();
					if(geometry.get(target)==null)
						throw new IllegalStateException("方向目标准备完成但无当批几何: "+target.id());
					return boundaryResult;
				}
				// Any other status means the nested traversal ran out of targets: its owner is
				// retired so the next collect skips its subtree and the search widens.
				exhausted.add(boundary.node());
				cursor.close();
				cursor=null;
				boundary=null;
			}
			// Enclosing traversals of the source get the first chance to move focus
			if(inside<enclosing.size()){
				SceneNode node=enclosing.get(inside++);
				// A traversal that refuses to start marks its node ordinary, so that node's
				// children compete as normal candidates.
				if(!begin(node,geometry,origin))ordinary.add(node);
				continue;
			}
			Map<SceneNode, SceneFocusTraversal> candidates=new LinkedHashMap<>();
			for(SceneNode root:roots)collect(root,candidates);
			var ordered= SceneFocusGeometry.ordered(geometry,origin,direction,candidates.keySet());
			if(ordered.isEmpty())return SceneFocusTraversal.Result.end();
			SceneNode next=ordered.get(0);
			// A nearest candidate without a traversal is focused directly; otherwise its traversal
			// is started and the next pass prepares it.
			if(candidates.get(next)==null)return SceneFocusTraversal.Result.ready(next);
			if(!begin(next,geometry,origin))ordinary.add(next);
		}
		return SceneFocusTraversal.Result.cancelled();
	}

	/**
	 * Returns false when the node has no traversal or it declines the direction. If the search
	 * closed during beginDirection, the new cursor is closed at once and true is returned.
	 */
	private boolean begin(SceneNode node,SceneGeometryView geometry,LayoutBox origin){
		SceneFocusTraversal traversal=traversal(node);
		if(traversal==null)return false;
		SceneFocusTraversal.DirectionalCursor candidate=traversal.beginDirection(source.node(),direction,origin);
		if(candidate==null)return false;
		if(closed){
			candidate.close();
			return true;
		}
		boundary=runtime.captureMount(node);
		cursor=candidate;
		return true;
	}

	private void collect(SceneNode node, Map<SceneNode, SceneFocusTraversal> result){
		if(exhausted.contains(node)||!runtime.locallyInteractive(node))return;
		var traversal=traversal(node);
		// An ancestor-or-self of the source with a live traversal was already offered the move
		// through enclosing, so it is skipped with its subtree.
		if(traversal!=null&&!ordinary.contains(node)&&contains(node,source.node()))return;
		boolean focusable=node!=source.node()&&node.focusable()&&runtime.interactive(node);
		if(focusable)result.put(node,null);
		// A live traversal owner stands for its whole subtree: it is added only when it is not
		// focusable itself, and its children are never visited.
		if(traversal!=null&&!ordinary.contains(node)){
			if(!focusable&&runtime.interactive(node))result.put(node,traversal);
		}else for(SceneNode child : node.children())collect(child,result);
	}

	private static boolean contains(SceneNode root, SceneNode node){
		for(SceneNode cursor=node;cursor!=null;cursor=cursor.parent())if(cursor==root)return true;
		return false;
	}

	@Override
	public void close(){
		if(closed)return;
		closed=true;
		// The finally block clears all state even if closing the nested cursor throws; the early
		// return makes repeated calls do nothing.
		try{if(cursor!=null) cursor.close();}finally{
			cursor=null;
			boundary=null;
			roots.clear();
			enclosing.clear();
			exhausted.clear();
			ordinary.clear();
		}
	}
}
