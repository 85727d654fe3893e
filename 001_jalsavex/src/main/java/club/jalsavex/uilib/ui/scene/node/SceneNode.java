/*
 * A mutable scene-graph node that carries presentation state (transform, clip, opacity,
 * translation, style, background), layout inputs (axis, size, padding, gap, scroll), interaction
 * handlers, text and bindings. Every public setter first passes through writable(), which rejects
 * destroyed or retired nodes and, once a SceneRuntime is attached, asks that runtime to check the
 * mutation. After a change, the setter notifies the runtime with the narrowest invalidation that
 * fits: paint, geometry, range, interaction, binding or full invalidate. The control and the
 * bindings may change only while the node is unmounted. Every framework-prefixed method takes the
 * runtime as its authority and calls checkMutation on it first; destroy tears down the node, its
 * logically owned children and its owned resources, collecting any failures.
 */
package club.jalsavex.uilib.ui.scene.node;

import club.jalsavex.uilib.ui.scene.control.SceneControl;
import club.jalsavex.uilib.ui.scene.control.ScrollConfiguration;
import club.jalsavex.uilib.ui.scene.geometry.SceneShape;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.inspection.SceneInspectionSnapshot;
import club.jalsavex.uilib.ui.scene.layout.Size;
import club.jalsavex.uilib.ui.scene.motion.MotionSpec;
import club.jalsavex.uilib.ui.scene.runtime.NodeBinding;
import club.jalsavex.uilib.ui.scene.runtime.SceneRuntime;
import club.jalsavex.uilib.ui.scene.text.TextPolicy;
import club.jalsavex.uilib.ui.scene.text.TextStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

/** 声明节点：呈现、局部布局输入、交互、文本、绑定与受控动作的统一承载。 */
public final class SceneNode
{
	public enum Axis
	{ ROW, COLUMN }

	/**
	 * Random per instance; destroy and frameworkChildrenOrder put it in their error messages.
	 */
	private final UUID id = UUID.randomUUID();
	private final List<SceneNode> children = new ArrayList<>();
	private final List<NodeBinding> bindings = new ArrayList<>();
	/**
	 * Keyed by binding identity, so two equal but distinct binding objects keep separate state;
	 * destroy clears it.
	 */
	private final Map<NodeBinding, Object> declarationState = new IdentityHashMap<>();
	private SceneControl control;

	private SceneNode parent;
	private SceneRuntime runtime;
	private boolean destroyed;
	private boolean retired;
	private Object logicalOwner;
	private boolean logicalOwned;
	private boolean transferred;

	public SceneControl control()
	{
		return control;
	}

	/**
	 * Allowed only before mounting and before destruction, and rejects null, so a mounted node's
	 * control cannot be swapped.
	 */
	public SceneNode control(SceneControl value)
	{
		unmounted();
		control = Objects.requireNonNull(value, "control");
		return this;
	}
	public boolean retired()
	{
		return retired;
	}
	/**
	 * After retiring, writable() throws for every setter, but unmounted() does not check this flag
	 * and destroy still proceeds.
	 */
	public void frameworkRetire( final SceneRuntime authority )
	{
		authority.checkMutation();
		retired = true;
	}
	/**
	 * Closed by destroy in reverse order of registration, so a later resource is released before
	 * the ones it may depend on.
	 */
	private final List<AutoCloseable> resources = new ArrayList<>();
	public SceneNode own( final AutoCloseable resource )
	{
		writable();
		resources.add( Objects.requireNonNull( resource, "resource" ) );
		return this;
	}
	public Object logicalOwner(){ return logicalOwner; }
	/**
	 * This overload counts any non-null owner as owned and a null owner as not owned.
	 */
	public void frameworkOwnership( final SceneRuntime authority, final Object value )
	{
		frameworkOwnership( authority, value, value != null );
	}
	public void frameworkOwnership( final SceneRuntime authority, final Object value, final boolean owned )
	{
		authority.checkMutation();
		logicalOwner = value;
		logicalOwned = owned;
	}
	public boolean transferred(){ return transferred; }
	/**
	 * Records next as the logical owner, owned exactly when next is non-null, and sets the sticky
	 * transferred flag.
	 */
	public void frameworkTransfer( final SceneRuntime authority, final SceneNode next )
	{
		frameworkOwnership( authority, next );
		transferred = true;
	}
	/**
	 * Idempotent. A mounted node must go through frameworkDestroy, which clears runtime before
	 * calling here. Children whose logical owner is not this node are only detached, not
	 * destroyed. The first failure is rethrown after all cleanup has run: an Error or
	 * RuntimeException as it is, and a checked throwable wrapped with this node's id.
	 */
	public void destroy()
	{
		if( destroyed )
			return;
		if( runtime != null )
			throw new IllegalStateException( "挂载节点应经运行时销毁" );
		destroyed = true;

		Throwable failure = null;
		// Iterates a copy, and nulls child.parent first so that the child's own destroy does not
		// try to remove it from this list.
		for( final SceneNode child : new ArrayList<>( children ) )
		{
			child.parent = null;
			if( child.logicalOwned )
				try
				{
					child.destroy();
				}
				catch( final Throwable error )
				{
					failure = cleanupFailure( failure, error );
				}
		}
		children.clear();
		// Detaches from a parent that was still set, for example when an unowned child is
		// destroyed directly.
		if( parent != null )
			parent.children.remove( this );
		parent = null;
		logicalOwner = null;
		// Runs even when child cleanup failed, so every resource gets a close attempt.
		for( int i = resources.size() - 1; i >= 0; i-- )
			try
			{
				resources.get( i ).close();
			}
			catch( final Throwable error )
			{
				failure = cleanupFailure( failure, error );
			}
		resources.clear();
		control = null;
		initialFocus = null;
		restoreFocus = null;
		declarationState.clear();
		bindings.clear();
		click = null;
		scrollAction = null;
		escapeAction = null;
		// Reset to an empty string rather than null, so text() keeps returning a non-null value
		// after destruction.
		text = "";
		if( failure instanceof final Error error )
			throw error;
		if( failure instanceof final RuntimeException error )
			throw error;
		if( failure != null )
			throw new IllegalStateException( "节点逻辑资源释放失败: " + id, failure );
	}
	/**
	 * Keeps the first failure and attaches later ones as suppressed: A then B gives A with B
	 * suppressed. The identity check avoids addSuppressed on itself, which Throwable rejects.
	 */
	private static Throwable cleanupFailure( Throwable failure, final Throwable error )
	{
		if( failure == null )
			return error;
		if( failure != error )
			failure.addSuppressed( error );
		return failure;
	}

	private Axis axis = Axis.COLUMN;
	private Size width = Size.natural();
	private Size height = Size.natural();
	private TextStyle style = new TextStyle( "default", 12, 0xFFFFFFFF );
	private TextPolicy textPolicy = TextPolicy.NORMAL;
	private int padding;
	private int gap;
	private int scrollOffset;
	private int background;
	private boolean authorStyle;
	private boolean authorPadding;
	private boolean authorGap;
	/**
	 * A default value applies only while the matching author flag is false; the flags also feed
	 * the *Source inspection methods.
	 */
	private boolean defaultStyle;
	private boolean defaultPadding;
	private boolean defaultGap;
	private int scrollStep;
	private MotionSpec feedbackMotion;
	public TextPolicy textPolicy()
	{
		return textPolicy;
	}
	public SceneNode textPolicy( final TextPolicy value )
	{
		writable();
		textPolicy = Objects.requireNonNull( value, "textPolicy" );
		changed();
		return this;
	}
	public SceneInspectionSnapshot.Source styleSource()
	{
		// Precedence is AUTHOR, then CONTROL_DEFAULT, then INITIAL, so a node given both an author
		// and a default style reports AUTHOR.
		return authorStyle ? SceneInspectionSnapshot.Source.AUTHOR : defaultStyle ? SceneInspectionSnapshot.Source.CONTROL_DEFAULT : SceneInspectionSnapshot.Source.INITIAL;
	}
	public SceneInspectionSnapshot.Source paddingSource()
	{
		return authorPadding ? SceneInspectionSnapshot.Source.AUTHOR : defaultPadding ? SceneInspectionSnapshot.Source.CONTROL_DEFAULT : SceneInspectionSnapshot.Source.INITIAL;
	}
	public SceneInspectionSnapshot.Source gapSource()
	{
		return authorGap ? SceneInspectionSnapshot.Source.AUTHOR : defaultGap ? SceneInspectionSnapshot.Source.CONTROL_DEFAULT : SceneInspectionSnapshot.Source.INITIAL;
	}
	public MotionSpec feedbackMotion()
	{
		return feedbackMotion;
	}
	/**
	 * Accepts null. It always asks a mounted runtime to invalidate bindings, even when the value
	 * is unchanged.
	 */
	public SceneNode feedbackMotion( final MotionSpec value )
	{
		writable();
		feedbackMotion = value;
		if( runtime != null )
			runtime.invalidateBinding( this );
		return this;
	}
	private SceneTransform transform = SceneTransform.IDENTITY;
	private SceneShape shapeClip;
	public SceneTransform transform()
	{
		return transform;
	}
	public SceneNode transform( final SceneTransform value )
	{
		writable();
		Objects.requireNonNull( value, "呈现矩阵" );
		// An equal transform is ignored, so repeated identical calls cause no geometry
		// invalidation.
		if( !transform.equals( value ) )
		{
			transform = value;
			if( runtime != null )
				runtime.invalidateGeometry( this );
		}
		return this;
	}
	public SceneShape shapeClip()
	{
		return shapeClip;
	}
	public SceneNode clip( final SceneShape value )
	{
		writable();
		// Compares by reference, so an equal but distinct shape still triggers geometry
		// invalidation.
		if( shapeClip != value )
		{
			shapeClip = value;
			if( runtime != null )
				runtime.invalidateGeometry( this );
		}
		return this;
	}

	private float opacity = 1F;
	private float translationX;
	private float translationY;
	private boolean modal;
	private boolean clip;
	private boolean scrollable;
	public float opacity()
	{
		return opacity;
	}
	public SceneNode opacity( final float value )
	{
		writable();
		// Float.isFinite rejects NaN and infinities before the range check, so the stored opacity
		// always lies in [0, 1].
		if( !Float.isFinite( value ) || value < 0 || value > 1 )
			throw new IllegalArgumentException( "透明度须在0到1之间" );
		if( opacity != value )
		{
			opacity = value;
			if( runtime != null )
				runtime.invalidatePaint( this );
		}
		return this;
	}
	public float translationX()
	{
		return translationX;
	}
	public float translationY()
	{
		return translationY;
	}
	public SceneNode translation( final float x, final float y )
	{
		writable();
		if( !Float.isFinite( x ) || !Float.isFinite( y ) )
			throw new IllegalArgumentException( "呈现位移必须有限" );
		if( translationX != x || translationY != y )
		{
			translationX = x;
			translationY = y;
			if( runtime != null )
				runtime.invalidateGeometry( this );
		}
		return this;
	}

	private boolean visible = true;
	private boolean enabled = true;
	private boolean clickFocus;
	private boolean focusable;
	private SceneNode initialFocus;
	private SceneNode restoreFocus;
	public boolean clickFocus()
	{
		return clickFocus;
	}
	public SceneNode clickFocus( final boolean value )
	{
		writable();
		this.clickFocus = value;
		return this;
	}
	public SceneNode initialFocus()
	{
		return initialFocus;
	}
	/**
	 * The target is stored as is; this node does not check that it is a descendant, mounted or
	 * non-null.
	 */
	public SceneNode initialFocus( final SceneNode target )
	{
		writable();
		initialFocus = target;
		return this;
	}
	public SceneNode restoreFocus()
	{
		return restoreFocus;
	}
	public SceneNode restoreFocus( final SceneNode target )
	{
		writable();
		restoreFocus = target;
		return this;
	}
	public boolean focusable()
	{
		return focusable;
	}
	public SceneNode focusable( final boolean value )
	{
		writable();
		focusable = value;
		// Interaction invalidation is runtime-wide and takes no node argument.
		if( runtime != null )
			runtime.invalidateInteraction();
		return this;
	}
	private String text = "";
	private Runnable click;
	private IntConsumer scrollAction;
	private BooleanSupplier escapeAction;
	public SceneNode onEscape( final BooleanSupplier action )
	{
		writable();
		escapeAction = action;
		return this;
	}
	public BooleanSupplier escapeAction()
	{
		return escapeAction;
	}

	public UUID id()
	{
		return id;
	}
	public Axis axis()
	{
		return axis;
	}
	public Size width()
	{
		return width;
	}
	public Size height()
	{
		return height;
	}
	public TextStyle style()
	{
		return style;
	}
	public int padding()
	{
		return padding;
	}
	public int gap()
	{
		return gap;
	}
	public int scrollOffset()
	{
		return scrollOffset;
	}
	public int scrollStep()
	{
		// Zero means unset, because the setter only accepts positive values. The lookup falls back
		// to the runtime's step, then to the configured key default.
		return scrollStep != 0 ? scrollStep : runtime != null ? runtime.scrollStep() : ScrollConfiguration.KEY.defaultValue();
	}
	public SceneNode scrollStep( final int value )
	{
		writable();
		if( value <= 0 )
			throw new IllegalArgumentException( "滚动步长必须为正" );
		scrollStep = value;
		changed();
		return this;
	}
	public int background()
	{
		return background;
	}
	public boolean clip()
	{
		return clip;
	}
	public boolean scrollable()
	{
		return scrollable;
	}
	public boolean visible()
	{
		return visible;
	}
	public boolean modal()
	{
		return modal;
	}
	public SceneNode modal( final boolean value )
	{
		writable();
		// Modal, visible and enabled changes call invalidateRange, which takes the node, not the
		// full invalidate used for layout fields.
		if( modal != value )
		{
			modal = value;
			if( runtime != null )
				runtime.invalidateRange( this );
		}
		return this;
	}

	public SceneNode axis( final Axis value )
	{
		writable();
		axis = Objects.requireNonNull( value, "axis" );
		changed();
		return this;
	}
	public SceneNode size( final Size width, final Size height )
	{
		writable();
		Objects.requireNonNull( width, "width" );
		Objects.requireNonNull( height, "height" );
		// Equal sizes return early, so no invalidation happens.
		if( this.width.equals( width ) && this.height.equals( height ) )
			return this;
		this.width = width;
		this.height = height;
		changed();
		return this;
	}
	public SceneNode style( final TextStyle style )
	{
		writable();
		Objects.requireNonNull( style, "style" );
		authorStyle = true;
		applyStyle( style );
		return this;
	}
	public SceneNode defaultStyle( final TextStyle value )
	{
		writable();
		Objects.requireNonNull( value, "默认字体" );
		defaultStyle = true;
		if( !authorStyle )
			applyStyle( value );
		return this;
	}
	/**
	 * A mounted node whose old and new styles agree on sameLayout only needs repainting. Any other
	 * change goes through changed(), which does nothing while unmounted.
	 */
	private void applyStyle( final TextStyle value )
	{
		final TextStyle previous = style;
		if( previous.equals( value ) )
			return;
		style = value;
		if( runtime != null && previous.sameLayout( value ) )
			runtime.invalidatePaint( this );
		else
			changed();
	}
	public SceneNode padding( final int value )
	{
		writable();
		if( value < 0 )
			throw new IllegalArgumentException( "内边距不能为负" );
		// Marked as author-set even when the value is unchanged, so later defaultPadding calls
		// cannot override it.
		authorPadding = true;
		if( padding != value )
		{
			padding = value;
			changed();
		}
		return this;
	}
	public SceneNode defaultPadding( final int value )
	{
		writable();
		if( value < 0 )
			throw new IllegalArgumentException( "内边距不能为负" );
		defaultPadding = true;
		// Still records defaultPadding when an author value exists, but leaves padding alone.
		if( !authorPadding && padding != value )
		{
			padding = value;
			changed();
		}
		return this;
	}
	public SceneNode gap( final int value )
	{
		writable();
		if( value < 0 )
			throw new IllegalArgumentException( "间距不能为负" );
		authorGap = true;
		if( gap != value )
		{
			gap = value;
			changed();
		}
		return this;
	}
	public SceneNode defaultGap( final int value )
	{
		writable();
		if( value < 0 )
			throw new IllegalArgumentException( "间距不能为负" );
		defaultGap = true;
		if( !authorGap && gap != value )
		{
			gap = value;
			changed();
		}
		return this;
	}
	/**
	 * Unlike size or text, this setter and the scrollOffset, clip(boolean), axis and textPolicy
	 * setters invalidate even when the value is unchanged.
	 */
	public SceneNode scrollable( final boolean value )
	{
		writable();
		scrollable = value;
		changed();
		return this;
	}
	public SceneNode scrollOffset( final int value )
	{
		writable();
		// No upper bound is checked here; only negative offsets are rejected.
		if( value < 0 )
			throw new IllegalArgumentException( "滚动位置不能为负" );
		scrollOffset = value;
		changed();
		return this;
	}
	public SceneNode clip( final boolean value )
	{
		writable();
		clip = value;
		changed();
		return this;
	}
	public SceneNode visible( final boolean value )
	{
		writable();
		if( visible != value )
		{
			visible = value;
			if( runtime != null )
				runtime.invalidateRange( this );
		}
		return this;
	}
	public SceneNode background( final int value )
	{
		writable();
		background = value;
		if( runtime != null )
			runtime.invalidatePaint( this );
		return this;
	}

	public SceneNode parent()
	{
		return parent;
	}
	public List<SceneNode> children()
	{
		return Collections.unmodifiableList( children );
	}
	public List<NodeBinding> bindings()
	{
		return Collections.unmodifiableList( bindings );
	}
	/**
	 * The supplier runs only on the first request for a binding instance; later calls return the
	 * stored object, including a stored null.
	 */
	public Object declarationState( final NodeBinding binding, final Supplier<Object> initial )
	{
		writable();
		return declarationState.computeIfAbsent( binding, key -> initial.get() );
	}
	public boolean destroyed()
	{
		return destroyed;
	}
	public SceneRuntime runtime()
	{
		return runtime;
	}

	public String text()
	{
		return text;
	}
	public boolean enabled()
	{
		return enabled;
	}
	public Runnable clickAction()
	{
		return click;
	}
	public IntConsumer scrollAction()
	{
		return scrollAction;
	}
	public SceneNode onScroll( final IntConsumer action )
	{
		writable();
		scrollAction = action;
		return this;
	}
	public SceneNode text( final String value )
	{
		writable();
		Objects.requireNonNull( value, "text" );
		if( !text.equals( value ) )
		{
			text = value;
			changed();
		}
		return this;
	}
	public SceneNode enabled( final boolean value )
	{
		writable();
		if( enabled != value )
		{
			enabled = value;
			if( runtime != null )
				runtime.invalidateRange( this );
		}
		return this;
	}
	public SceneNode onClick( final Runnable action )
	{
		writable();
		if( click != action )
		{
			click = action;
			if( runtime != null )
				runtime.invalidateInteraction();
		}
		return this;
	}
	/**
	 * Bindings can only be added before mounting and never removed, except by the clear in
	 * destroy.
	 */
	public SceneNode bind( final NodeBinding binding )
	{
		unmounted();
		bindings.add( Objects.requireNonNull( binding, "binding" ) );
		return this;
	}

	/**
	 * Both nodes must be writable. The loop walks up from this node through its ancestors, so
	 * adding an ancestor or the node itself is rejected. The child must have no parent and no
	 * runtime, and becomes logically owned, so destroying this node also destroys it.
	 */
	public SceneNode add( final SceneNode child )
	{
		writable();
		child.writable();
		for( SceneNode cursor = this; cursor != null; cursor = cursor.parent )
			if( cursor == child )
				throw new IllegalArgumentException( "节点不能包含自身" );
		if( child.parent != null || child.runtime != null )
			throw new IllegalArgumentException( "节点已有归属" );
		children.add( child );
		child.parent = this;
		child.logicalOwner = this;
		child.logicalOwned = true;
		changed();
		return this;
	}
	/**
	 * Moves the node between parents without touching logical ownership, appending it to the end
	 * of the new parent's children. Passing the current parent does nothing, and no cycle check is
	 * made here.
	 */
	public void frameworkParent( final SceneRuntime authority, final SceneNode next )
	{
		authority.checkMutation();
		if( runtime != null && runtime != authority )
			throw new IllegalArgumentException( "节点属于另一运行时" );
		if( parent == next )
			return;
		if( parent != null )
			parent.children.remove( this );
		parent = next;
		if( next != null )
			next.children.add( this );
	}
	/**
	 * Sets parent and ownership but does not add the node to the host's children list, so the
	 * host's child iteration in destroy does not reach it.
	 */
	public void frameworkDecorationParent( final SceneRuntime authority, final SceneNode host )
	{
		authority.checkMutation();
		if( runtime != null && runtime != authority )
			throw new IllegalArgumentException( "装饰属于另一运行时" );
		parent = host;
		logicalOwner = host;
		logicalOwned = true;
	}
	/**
	 * The list must be a permutation of the current children. With children [a,b,c], [c,a,b]
	 * passes, [a,a,b] fails as a duplicate and [a,b] fails the count. All checks run before any
	 * write, so a rejected list leaves the order intact.
	 */
	public void frameworkChildrenOrder( final SceneRuntime authority, final List< SceneNode > ordered )
	{
		authority.checkMutation();
		if( runtime != authority )
			throw new IllegalArgumentException( "父节点不属于运行时" );
		final List< SceneNode > next = new ArrayList<>( ordered );
		final Map< SceneNode, Boolean > unique = new IdentityHashMap<>();
		for( final SceneNode child : next )
			if( child.parent != this || unique.put( child, Boolean.TRUE ) != null )
				throw new IllegalArgumentException( "子序列归属或身份冲突: " + id + " -> " + child.id );
		if( next.size() != children.size() )
			throw new IllegalArgumentException( "子序列必须包含全部存续孩子: " + id );
		for( int i = 0; i < next.size(); i++ )
			children.set( i, next.get( i ) );
	}
	public void frameworkRuntime( final SceneRuntime authority, final boolean attached )
	{
		authority.checkMutation();
		if( runtime != null && runtime != authority )
			throw new IllegalArgumentException( "节点属于另一运行时" );
		// Attaching or detaching is refused when another runtime already holds the node.
		runtime = attached ? authority : null;
	}
	/**
	 * Clears runtime only when it is this authority; a node held by another runtime keeps it, so
	 * the following destroy throws.
	 */
	public void frameworkDestroy( final SceneRuntime authority )
	{
		authority.checkMutation();
		if( runtime == authority )
			runtime = null;
		destroy();
	}

	/**
	 * Guards declarations that a mounted runtime relies on: the control and the bindings.
	 */
	private void unmounted()
	{
		if( destroyed || runtime != null )
			throw new IllegalStateException( "节点不能修改挂载声明" );
	}
	private void writable()
	{
		// Rejects writes after destroy or retire; checkMutation lets an attached runtime enforce
		// its own rules on writes.
		if( destroyed || retired )
			throw new IllegalStateException( "节点已结束活跃身份" );
		if( runtime != null )
			runtime.checkMutation();
	}
	private void changed()
	{
		// Does nothing for an unmounted node; layout is computed once a runtime attaches.
		if( runtime != null )
			runtime.invalidate( this );
	}
}
