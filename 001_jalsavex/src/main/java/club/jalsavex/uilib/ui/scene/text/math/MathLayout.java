/*
 * Holds the immutable result of laying out one formula: its width, height and baseline, plus an
 * ordered entry list whose order is the drawing order. The constructor splits the entries into
 * read-only lists of text pieces, fill rules, strokes and embeds by kind, and keeps the
 * diagnostics, the fallback flag, a source fallback layout and the next equation number. Each
 * Entry holds exactly one payload that matches its kind; translated moves an entry and keeps its
 * color binding. withColor recolors only entries marked inheritedColor and returns the same
 * instance when nothing changes.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import club.jalsavex.uilib.ui.scene.text.TextLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MathLayout {
	/**
	 * A shaped text run placed at (x, y), together with the source range it came from.
	 */
	public static final class TextPiece {
		public final TextLayout text;
		public final float x;
		public final float y;
		public final int sourceStart;
		public final int sourceEnd;
		TextPiece(TextLayout text, float x, float y, int sourceStart, int sourceEnd) {
			this.text = text;
			this.x = x;
			this.y = y;
			this.sourceStart = sourceStart;
			this.sourceEnd = sourceEnd;
		}
	}
	/**
	 * A filled rectangle with its color and source range.
	 */
	public static final class Rule {
		public final float x;
		public final float y;
		public final float width;
		public final float height;
		public final int color;
		public final int sourceStart;
		public final int sourceEnd;
		/**
		 * The short form uses color -1 and an empty source range of 0 to 0.
		 */
		Rule(float x, float y, float width, float height) {
			this(x, y, width, height, -1, 0, 0);
		}
		Rule(float x, float y, float width, float height, int color, int sourceStart, int sourceEnd) {
			this.color = color;
			this.sourceStart = sourceStart;
			this.sourceEnd = sourceEnd;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}
	}
	/** 从 (x1, y1) 到 (x2, y2) 的线段笔触。 */
	public static final class Stroke {
		public final float x1;
		public final float y1;
		public final float x2;
		public final float y2;
		public final float width;
		public final int color;
		public final int sourceStart;
		public final int sourceEnd;

		Stroke(float x1, float y1, float x2, float y2, float width, int color, int sourceStart, int sourceEnd) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.width = width;
			this.color = color;
			this.sourceStart = sourceStart;
			this.sourceEnd = sourceEnd;
		}
	}
	/**
	 * A box reserved for externally drawn content, named by id, with its own baseline for vertical
	 * alignment.
	 */
	public static final class Embed {
		public final String id;
		public final float x;
		public final float y;
		public final float width;
		public final float height;
		public final float baseline;
		public final int sourceStart;
		public final int sourceEnd;
		Embed(String id, float x, float y, float width, float height, float baseline, int sourceStart, int sourceEnd) {
			this.id = id;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
			this.baseline = baseline;
			this.sourceStart = sourceStart;
			this.sourceEnd = sourceEnd;
		}
	}
	/**
	 * A message tied to a processing stage and a start/end source span.
	 */
	public static final class Diagnostic {
		public final String stage;
		public final int start;
		public final int end;
		public final String message;
		Diagnostic(String stage, int start, int end, String message) {
			this.stage = stage;
			this.start = start;
			this.end = end;
			this.message = message;
		}
	}
	/**
	 * 单个公式内的显示顺序条目；条目顺序就是绘制顺序。
	 */
	public static final class Entry {
		/**
		 * The factory methods set exactly one of piece, rule, stroke or embed, matching this kind;
		 * the other three stay null.
		 */
		public enum Kind {
			TEXT, FILL, STROKE, EMBED
		}

		/** 为 true 时 withColor 会把该条目重新染成指定颜色。 */
		public final boolean inheritedColor;
		/**
		 * Records whether bindColor was applied, so that translated can reapply the same
		 * inheritedColor to the moved copy; otherwise a moved entry would lose its recolor flag.
		 */
		final boolean colorBound;
		public final Kind kind;
		public final TextPiece piece;
		public final Rule rule;
		public final Stroke stroke;
		public final Embed embed;

		private Entry(Kind kind, TextPiece piece, Rule rule, Stroke stroke, Embed embed) {
			this(kind, piece, rule, stroke, embed, false, false);
		}

		private Entry(Kind kind, TextPiece piece, Rule rule, Stroke stroke, Embed embed,
			boolean inheritedColor, boolean colorBound) {
			this.inheritedColor = inheritedColor;
			this.colorBound = colorBound;
			this.kind = kind;
			this.piece = piece;
			this.rule = rule;
			this.stroke = stroke;
			this.embed = embed;
		}

		static Entry text(TextPiece piece) {
			return new Entry(Kind.TEXT, piece, null, null, null);
		}
		static Entry fill(Rule rule) {
			return new Entry(Kind.FILL, null, rule, null, null);
		}
		static Entry stroke(Stroke stroke) {
			return new Entry(Kind.STROKE, null, null, stroke, null);
		}
		static Entry embed(Embed embed) {
			return new Entry(Kind.EMBED, null, null, null, embed);
		}

		/**
		 * Returns a copy flagged as bound, so later translations keep inheritedColor.
		 */
		Entry bindColor(boolean inheritedColor) {
			return new Entry(this.kind, this.piece, this.rule, this.stroke, this.embed, inheritedColor, true);
		}

		/**
		 * The payload is moved first, which yields an unbound entry; the binding is then restored
		 * only if this entry had one.
		 */
		Entry translated(float dx, float dy) {
			final Entry translated = this.translatedValue(dx, dy);
			return this.colorBound ? translated.bindColor(this.inheritedColor) : translated;
		}

		/**
		 * Checks piece, rule and stroke in turn and falls through to embed, which relies on
		 * exactly one payload being set. Only positions change; for a stroke both end points shift
		 * by the same dx and dy.
		 */
		private Entry translatedValue(float dx, float dy) {
			if (this.piece != null) {
				return Entry.text(new TextPiece(this.piece.text, this.piece.x + dx, this.piece.y + dy,
					this.piece.sourceStart, this.piece.sourceEnd));
			}
			if (this.rule != null) {
				return Entry.fill(new Rule(this.rule.x + dx, this.rule.y + dy, this.rule.width,
					this.rule.height, this.rule.color, this.rule.sourceStart, this.rule.sourceEnd));
			}
			if (this.stroke != null) {
				return Entry.stroke(new Stroke(this.stroke.x1 + dx, this.stroke.y1 + dy,
					this.stroke.x2 + dx, this.stroke.y2 + dy, this.stroke.width, this.stroke.color,
					this.stroke.sourceStart, this.stroke.sourceEnd));
			}
			return Entry.embed(new Embed(this.embed.id, this.embed.x + dx, this.embed.y + dy,
				this.embed.width, this.embed.height, this.embed.baseline,
				this.embed.sourceStart, this.embed.sourceEnd));
		}
	}
	/**
	 * Horizontal extent of the whole formula.
	 */
	public final float width;

	/**
	 * Builds the draw order with all text first, then all fills, then all embeds. Strokes do not
	 * appear here, and none of these entries is color-bound, so withColor leaves them unchanged.
	 */
	private static List<Entry> legacyEntries(List<TextPiece> pieces, List<Rule> rules, List<Embed> embeds) {
		final List<Entry> out = new ArrayList<>();
		for (final TextPiece piece : pieces) {
			out.add(Entry.text(piece));
		}
		for (final Rule rule : rules) {
			out.add(Entry.fill(rule));
		}
		for (final Embed embed : embeds) {
			out.add(Entry.embed(embed));
		}
		return out;
	}
	public final float height;
	public final float baseline;
	public final List<Entry> entries;
	public final List<TextPiece> pieces;
	public final List<Rule> rules;
	public final List<Stroke> strokes;
	public final List<Embed> embeds;
	public final List<Diagnostic> diagnostics;
	public final boolean fallback;
	public final TextLayout sourceFallback;
	/**
	 * Set to 1 when a shorter constructor is used.
	 */
	public final int nextEquationNumber;

	MathLayout(float width, float height, float baseline, List<TextPiece> pieces, List<Rule> rules,
		List<Embed> embeds, List<Diagnostic> diagnostics, boolean fallback, TextLayout sourceFallback) {
		this(width, height, baseline, legacyEntries(pieces, rules, embeds), diagnostics, fallback, sourceFallback);
	}

	MathLayout(float width, float height, float baseline, List<Entry> entries, List<Diagnostic> diagnostics,
		boolean fallback, TextLayout sourceFallback) {
		this(width, height, baseline, entries, diagnostics, fallback, sourceFallback, 1);
	}

	MathLayout(float width, float height, float baseline, List<Entry> entries, List<Diagnostic> diagnostics,
		boolean fallback, TextLayout sourceFallback, int nextEquationNumber) {
		this.nextEquationNumber = nextEquationNumber;
		this.width = width;
		this.height = height;
		this.baseline = baseline;
		// Copied so that later changes to the caller's list cannot alter this layout.
		this.entries = MathLayout.immutable(entries);
		final List<TextPiece> textPieces = new ArrayList<>();
		final List<Rule> fillRules = new ArrayList<>();
		final List<Stroke> drawStrokes = new ArrayList<>();
		final List<Embed> drawEmbeds = new ArrayList<>();
		// Any entry that is not TEXT, FILL or STROKE is treated as EMBED.
		for (final Entry entry : this.entries) {
			if (entry.kind == Entry.Kind.TEXT) {
				textPieces.add(entry.piece);
			} else if (entry.kind == Entry.Kind.FILL) {
				fillRules.add(entry.rule);
			} else if (entry.kind == Entry.Kind.STROKE) {
				drawStrokes.add(entry.stroke);
			} else {
				drawEmbeds.add(entry.embed);
			}
		}
		this.pieces = MathLayout.immutable(textPieces);
		this.rules = MathLayout.immutable(fillRules);
		this.strokes = MathLayout.immutable(drawStrokes);
		this.embeds = MathLayout.immutable(drawEmbeds);
		this.diagnostics = MathLayout.immutable(diagnostics);
		this.fallback = fallback;
		this.sourceFallback = sourceFallback;
	}

	/** 生成指定颜色的新布局；没有条目需要改色时返回自身。 */
	public MathLayout withColor(int color) {
		// Colors the entries marked inheritedColor. Text is reshaped with the color at every
		// offset, while fills and strokes are rebuilt only when their color differs; embeds are
		// never touched. Rebuilt entries are bound again with inheritedColor true, so a later call
		// can recolor them once more.
		final List<Entry> out = new ArrayList<>();
		boolean changed = false;
		TextLayout nextSourceFallback = this.sourceFallback;
		for (final Entry entry : this.entries) {
			Entry next = entry;
			if (entry.inheritedColor) {
				if (entry.piece != null) {
					final TextPiece piece = entry.piece;
					final TextLayout colored = piece.text.withColors(color, offset -> color);
					// withColors may return the same layout, and in that case the original entry
					// is kept.
					if (colored != piece.text) {
						next = Entry.text(new TextPiece(colored, piece.x, piece.y,
							piece.sourceStart, piece.sourceEnd)).bindColor(true);
					}
					// Checked by identity: if the source fallback is this piece's text, it is
					// replaced by the colored text so the two stay in step.
					if (this.sourceFallback == piece.text) {
						nextSourceFallback = colored;
					}
				} else if (entry.rule != null) {
					if (entry.rule.color != color) {
						final Rule rule = entry.rule;
						next = Entry.fill(new Rule(rule.x, rule.y, rule.width, rule.height, color,
							rule.sourceStart, rule.sourceEnd)).bindColor(true);
					}
				} else if (entry.stroke != null && entry.stroke.color != color) {
					final Stroke stroke = entry.stroke;
					next = Entry.stroke(new Stroke(stroke.x1, stroke.y1, stroke.x2, stroke.y2,
						stroke.width, color, stroke.sourceStart, stroke.sourceEnd)).bindColor(true);
				}
			}
			out.add(next);
			// Compares references, so any entry that was rebuilt marks the layout as changed.
			changed |= next != entry;
		}
		// Returning this when nothing changed avoids making a copy; for example, a layout with no
		// inheritedColor entries always comes back as itself.
		return changed
			? new MathLayout(this.width, this.height, this.baseline, out, this.diagnostics,
				this.fallback, nextSourceFallback, this.nextEquationNumber)
			: this;
	}

	/**
	 * Makes a private copy wrapped read-only, so neither the caller nor outside code can change
	 * the stored list.
	 */
	private static <T> List<T> immutable(List<T> source) {
		return Collections.unmodifiableList(new ArrayList<>(source));
	}

}
