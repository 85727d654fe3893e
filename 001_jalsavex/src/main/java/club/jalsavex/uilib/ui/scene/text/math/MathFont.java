/*
 * Declares the font services the math layout code draws on: numeric constants looked up through
 * the Constant enum, shaping plain text into a TextLayout, and stretching a glyph vertically to a
 * required height. The default methods are the fallbacks for fonts that offer less. A horizontal
 * stretch throws, and radical bar extension returns null. Both bounds queries return
 * InkBounds.UNKNOWN, and top accent attachment returns NaN. Display operators go through the same
 * stretch path, so an implementation only has to supply constant, text, stretch(int, float) and
 * italicCorrection.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.InkBounds;

import java.util.Objects;

public interface MathFont {
	/**
	 * Each id equals the constant's declaration position, from 0 to 55, so the id can index a
	 * table laid out in this order.
	 */
	enum Constant {
		SCRIPT_PERCENT_SCALE_DOWN(0), SCRIPT_SCRIPT_PERCENT_SCALE_DOWN(1), DELIMITED_SUB_FORMULA_MIN_HEIGHT(2),
		DISPLAY_OPERATOR_MIN_HEIGHT(3), MATH_LEADING(4), AXIS_HEIGHT(5), ACCENT_BASE_HEIGHT(6),
		FLATTENED_ACCENT_BASE_HEIGHT(7), SUBSCRIPT_SHIFT_DOWN(8), SUBSCRIPT_TOP_MAX(9),
		SUBSCRIPT_BASELINE_DROP_MIN(10), SUPERSCRIPT_SHIFT_UP(11), SUPERSCRIPT_SHIFT_UP_CRAMPED(12),
		SUPERSCRIPT_BOTTOM_MIN(13), SUPERSCRIPT_BASELINE_DROP_MAX(14), SUB_SUPERSCRIPT_GAP_MIN(15),
		SUPERSCRIPT_BOTTOM_MAX_WITH_SUBSCRIPT(16), SPACE_AFTER_SCRIPT(17), UPPER_LIMIT_GAP_MIN(18),
		UPPER_LIMIT_BASELINE_RISE_MIN(19), LOWER_LIMIT_GAP_MIN(20), LOWER_LIMIT_BASELINE_DROP_MIN(21),
		STACK_TOP_SHIFT_UP(22), STACK_TOP_DISPLAY_STYLE_SHIFT_UP(23), STACK_BOTTOM_SHIFT_DOWN(24),
		STACK_BOTTOM_DISPLAY_STYLE_SHIFT_DOWN(25), STACK_GAP_MIN(26), STACK_DISPLAY_STYLE_GAP_MIN(27),
		STRETCH_STACK_TOP_SHIFT_UP(28), STRETCH_STACK_BOTTOM_SHIFT_DOWN(29), STRETCH_STACK_GAP_ABOVE_MIN(30),
		STRETCH_STACK_GAP_BELOW_MIN(31), FRACTION_NUMERATOR_SHIFT_UP(32),
		FRACTION_NUMERATOR_DISPLAY_STYLE_SHIFT_UP(33), FRACTION_DENOMINATOR_SHIFT_DOWN(34),
		FRACTION_DENOMINATOR_DISPLAY_STYLE_SHIFT_DOWN(35), FRACTION_NUMERATOR_GAP_MIN(36),
		FRACTION_NUM_DISPLAY_STYLE_GAP_MIN(37), FRACTION_RULE_THICKNESS(38),
		FRACTION_DENOMINATOR_GAP_MIN(39), FRACTION_DENOM_DISPLAY_STYLE_GAP_MIN(40),
		SKEWED_FRACTION_HORIZONTAL_GAP(41), SKEWED_FRACTION_VERTICAL_GAP(42), OVERBAR_VERTICAL_GAP(43),
		OVERBAR_RULE_THICKNESS(44), OVERBAR_EXTRA_ASCENDER(45), UNDERBAR_VERTICAL_GAP(46),
		UNDERBAR_RULE_THICKNESS(47), UNDERBAR_EXTRA_DESCENDER(48), RADICAL_VERTICAL_GAP(49),
		RADICAL_DISPLAY_STYLE_VERTICAL_GAP(50), RADICAL_RULE_THICKNESS(51), RADICAL_EXTRA_ASCENDER(52),
		RADICAL_KERN_BEFORE_DEGREE(53), RADICAL_KERN_AFTER_DEGREE(54),
		RADICAL_DEGREE_BOTTOM_RAISE_PERCENT(55);

		public final int id;

		Constant(int id) {
			this.id = id;
		}

		/**
		 * These three constants hold percentages, not lengths; for example MathLayoutContext
		 * divides the script percentages by 100, so 70 scales the size to 70%.
		 */
		public boolean percentage() {
			return this == SCRIPT_PERCENT_SCALE_DOWN || this == SCRIPT_SCRIPT_PERCENT_SCALE_DOWN
					|| this == RADICAL_DEGREE_BOTTOM_RAISE_PERCENT;
		}
	}

	float constant(Constant constant);

	TextLayout text(String content);

	TextLayout stretch(int glyph, float requiredHeight);

	/**
	 * A null axis throws NullPointerException. VERTICAL goes to the two-argument stretch, and any
	 * other axis throws UnsupportedOperationException unless an implementation overrides this
	 * method.
	 */
	default TextLayout stretch(int glyph, float requiredLength, MathAxis axis) {
		Objects.requireNonNull(axis, "axis");
		if (axis == MathAxis.VERTICAL) {
			return stretch(glyph, requiredLength);
		}
		throw new UnsupportedOperationException("数学字体不支持横向伸缩");
	}

	/**
	 * A null result means the font cannot lengthen the radical bar, so callers must check for null
	 * before using it.
	 */
	default TextLayout extendRadicalBar(TextLayout glyphRun, float requiredWidth) {
		return null;
	}

	default InkBounds radicalBarBounds(TextLayout glyphRun) {
		return InkBounds.UNKNOWN;
	}

	/**
	 * NaN means the font offers no attachment point, but a null run is still rejected first.
	 */
	default float topAccentAttachment(TextLayout baseRun) {
		Objects.requireNonNull(baseRun, "layout");
		return Float.NaN;
	}

	default InkBounds outlineBounds(TextLayout glyphRun) {
		return InkBounds.UNKNOWN;
	}

	/**
	 * By default a display operator is just a vertical stretch of the same glyph to the required
	 * height.
	 */
	default TextLayout displayOperator(int glyph, float requiredHeight) {
		return stretch(glyph, requiredHeight);
	}

	float italicCorrection(TextLayout layout);
}
