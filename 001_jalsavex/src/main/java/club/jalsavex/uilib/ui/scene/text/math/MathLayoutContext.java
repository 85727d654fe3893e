/*
 * An immutable set of settings passed down while a formula is laid out: style, alphabet, cramped
 * flag, display and text-mode flags, and a base size with the two script percentages. Each
 * modifier returns a new context with one setting changed; the script percentages are carried over
 * and never changed. The constructor derives em from the style and rebuilds textStyle at that
 * size.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import club.jalsavex.uilib.ui.scene.text.TextStyle;

final class MathLayoutContext {
	final MathStyle style;
	final String alphabet;
	final boolean cramped;
	final TextStyle textStyle;
	final boolean display;
	final boolean textMode;
	final float sizeEm;
	final float scriptPercent;
	final float scriptScriptPercent;
	/** 按当前脚本级别缩放后的字号。 */
	final float em;

	MathLayoutContext(MathStyle style, String alphabet, boolean cramped, TextStyle textStyle,
		float sizeEm, float scriptPercent, float scriptScriptPercent, boolean display) {
		this(style, alphabet, cramped, textStyle, sizeEm, scriptPercent, scriptScriptPercent, display, false);
	}

	private MathLayoutContext(MathStyle style, String alphabet, boolean cramped, TextStyle textStyle,
		float sizeEm, float scriptPercent, float scriptScriptPercent, boolean display, boolean textMode) {
		this.textMode = textMode;
		this.style = style;
		this.alphabet = alphabet;
		this.cramped = cramped;
		this.display = display;
		this.sizeEm = sizeEm;
		this.scriptPercent = scriptPercent;
		this.scriptScriptPercent = scriptScriptPercent;
		// Only SCRIPT and SCRIPT_SCRIPT are scaled; for example, sizeEm 20 with scriptPercent 70
		// in SCRIPT style gives em 14, and any other style keeps 20.
		this.em = sizeEm * (style == MathStyle.SCRIPT ? scriptPercent / 100f
			: style == MathStyle.SCRIPT_SCRIPT ? scriptScriptPercent / 100f : 1f);
		// The size in textStyle is always replaced by em, so a copy that passes in an already
		// scaled textStyle still gets the size for its own style.
		this.textStyle = new TextStyle(textStyle.font, em, textStyle.color, textStyle.candidates(),
			textStyle.effects, textStyle.decoration, textStyle.fontStyle);
	}

	MathLayoutContext style(MathStyle style) {
		return copy(style, alphabet, cramped, textStyle, sizeEm);
	}

	/**
	 * Besides the style, this resets the alphabet to "mathnormal" and clears cramped.
	 */
	MathLayoutContext declaredStyle(MathStyle style) {
		return copy(style, "mathnormal", false, textStyle, sizeEm);
	}

	MathLayoutContext cramped() {
		return copy(style, alphabet, true, textStyle, sizeEm);
	}

	MathLayoutContext alphabet(String alphabet) {
		return copy(style, alphabet, cramped, textStyle, sizeEm);
	}

	/**
	 * Calls the constructor directly because copy would keep the current display and textMode
	 * values.
	 */
	MathLayoutContext display(boolean display) {
		return new MathLayoutContext(style, alphabet, cramped, textStyle, sizeEm, scriptPercent, scriptScriptPercent, display, textMode);
	}

	MathLayoutContext textMode(boolean textMode) {
		return new MathLayoutContext(style, alphabet, cramped, textStyle, sizeEm, scriptPercent, scriptScriptPercent, display, textMode);
	}

	MathLayoutContext color(int argb) {
		return copy(style, alphabet, cramped, textStyle.withColor(argb), sizeEm);
	}

	MathLayoutContext size(float sizeEm) {
		return copy(style, alphabet, cramped, textStyle, sizeEm);
	}

	MathLayoutContext textStyle(TextStyle textStyle) {
		return copy(style, alphabet, cramped, textStyle, sizeEm);
	}

	private MathLayoutContext copy(MathStyle style, String alphabet, boolean cramped,
		TextStyle textStyle, float sizeEm) {
		return new MathLayoutContext(style, alphabet, cramped, textStyle, sizeEm,
			scriptPercent, scriptScriptPercent, display, textMode);
	}
}
