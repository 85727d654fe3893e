/*
 * Splits a TeX-like math source into tokens, each recording its source span. A run of whitespace
 * becomes a single " " token. A backslash starts a control word, a control symbol, a control space
 * or a whole \verb span. Any other character becomes one code point together with the combining
 * marks that follow it. lex skips % comments and returns an unmodifiable list. Bad input throws
 * Failure, which carries an empty-text token spanning the rejected characters. The Token copy
 * methods each replace one attribute and keep the rest.
 */
package club.jalsavex.uilib.ui.scene.text.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class MathLexer {
	private MathLexer() { }

	public static final class Token {
		/**
		 * Package-visible flags that at, environment and text carry over unchanged; only flags
		 * replaces them.
		 */
		final boolean noexpand, treatAsRelax;
		/** 所属环境实例的编号；-1 表示不属于任何环境。 */
		public final int environmentOrdinal;
		public final String text;
		public final int sourceStart, sourceEnd;
		/**
		 * Together with definitionStart and definitionEnd, this locates where the token's text
		 * came from; for a plainly lexed token it is the input and the same span.
		 */
		public final String definitionSource;
		public final int definitionStart, definitionEnd;
		Token(String text, int start, int end, String source, int definitionStart, int definitionEnd,
			boolean noexpand, boolean treatAsRelax) {
			this(text, start, end, source, definitionStart, definitionEnd, noexpand, treatAsRelax, -1);
		}

		private Token(String text, int start, int end, String source, int definitionStart, int definitionEnd,
			boolean noexpand, boolean treatAsRelax, int environmentOrdinal) {
			this.environmentOrdinal = environmentOrdinal;
			this.text = text;
			this.sourceStart = start;
			this.sourceEnd = end;
			this.definitionSource = source;
			this.definitionStart = definitionStart;
			this.definitionEnd = definitionEnd;
			this.noexpand = noexpand;
			this.treatAsRelax = treatAsRelax;
		}
		Token(String text, int start, int end, String source) {
			this(text, start, end, source, start, end, false, false);
		}
		/**
		 * Moves the source span to that of call but keeps the definition location, so a copied
		 * token reports where it was used.
		 */
		Token at(Token call) {
			return new Token(this.text, call.sourceStart, call.sourceEnd, this.definitionSource,
				this.definitionStart, this.definitionEnd, this.noexpand, this.treatAsRelax,
				this.environmentOrdinal);
		}

		Token flags(boolean noexpand, boolean treatAsRelax) {
			return new Token(this.text, this.sourceStart, this.sourceEnd, this.definitionSource,
				this.definitionStart, this.definitionEnd, noexpand, treatAsRelax, this.environmentOrdinal);
		}

		Token environment(int ordinal) {
			return new Token(this.text, this.sourceStart, this.sourceEnd, this.definitionSource,
				this.definitionStart, this.definitionEnd, this.noexpand, this.treatAsRelax, ordinal);
		}

		Token text(String text) {
			return new Token(text, this.sourceStart, this.sourceEnd, this.definitionSource,
				this.definitionStart, this.definitionEnd, this.noexpand, this.treatAsRelax,
				this.environmentOrdinal);
		}
	}
	static final class Failure extends RuntimeException {
		final Token token;
		Failure(Token token, String message) { super(message); this.token = token; }
	}
	/**
	 * '@' counts as a letter, so "\a@b" lexes as one control word.
	 */
	static boolean letter(char c) { return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '@'; }
	static boolean space(char c) { return c == ' ' || c == '\r' || c == '\n' || c == '\t'; }
	public static List<Token> lex(String source) {
		Objects.requireNonNull(source, "source");
		final List<Token> out = new ArrayList<>();
		final Scanner s = new Scanner(source);
		// Reads with comment skipping on until the scanner returns null at the end of input.
		for (Token token; (token = s.next(true)) != null; ) out.add(token);
		return Collections.unmodifiableList(out);
	}

	static final class Scanner {
		final String source;
		/**
		 * The read position, shared by next and its helpers; each helper leaves it just past the
		 * characters it consumed.
		 */
		int i;
		Scanner(String source) { this.source = source; }

		/** 读取下一个记号；comments 为 true 时跳过 % 到行尾的注释。 */
		Token next(boolean comments) {
			while (this.i < this.source.length()) {
				final char current = this.source.charAt(this.i);
				// Skips up to and including the next newline, or to the end of input when there is
				// none, in which case next returns null.
				if (comments && current == '%') {
					final int newline = this.source.indexOf('\n', this.i + 1);
					this.i = newline < 0 ? this.source.length() : newline + 1;
					continue;
				}
				break;
			}
			if (this.i >= this.source.length()) return null;
			final int start = this.i;
			final char c = this.source.charAt(this.i);
			final String text;
			// For example, the input "  \n\t" yields one token with text " " that spans all four
			// characters.
			if (MathLexer.space(c)) {
				while (this.i < this.source.length() && MathLexer.space(this.source.charAt(this.i))) this.i++;
				text = " ";
			} else if (c == '\\') {
				text = controlSequence(start);
			} else {
				text = unicodeAtom(start);
			}
			// The span runs from start to the final cursor, so it includes any whitespace a
			// control word swallowed.
			return new Token(text, start, this.i, this.source);
		}

		/** 读取反斜杠开头的控制序列；字母控制词会吞掉其后的连续空白。 */
		private String controlSequence(int start) {
			this.i++;
			// A backslash at the very end of the input fails.
			if (this.i == this.source.length()) throw MathLexer.fail(this.source, start, this.i, "未完成的控制序列");
			// Checked before the letter rule; otherwise "\verb|x|" would lex as the control word
			// "\verb" followed by separate tokens.
			final int verbatimEnd = this.verbatimEnd();
			if (verbatimEnd >= 0) {
				this.i = verbatimEnd;
				return this.source.substring(start, this.i);
			}
			if (MathLexer.letter(this.source.charAt(this.i))) {
				while (this.i < this.source.length() && MathLexer.letter(this.source.charAt(this.i))) this.i++;
				final String name = this.source.substring(start, this.i);
				while (this.i < this.source.length() && MathLexer.space(this.source.charAt(this.i))) this.i++;
				return name;
			}
			// A backslash followed by whitespace becomes the single token "\ ".
			if (MathLexer.space(this.source.charAt(this.i))) {
				this.controlSpace();
				return "\\ ";
			}
			/* 控制符只允许 BMP 字符，避免把代理对拆成两个记号。 */
			if (Character.isSurrogate(this.source.charAt(this.i)))
				throw MathLexer.fail(this.source, start, this.i + Character.charCount(this.source.codePointAt(this.i)), "控制符必须是BMP字符");
			// Any other single character forms a control symbol, such as "\{".
			this.i++;
			return this.source.substring(start, this.i);
		}

		/** 识别 \verb 与 \verb* 及其定界符；返回结束位置，不是合法的 verb 时返回 -1。 */
		private int verbatimEnd() {
			// For "\verb|a b|" the fence is '|', and the returned end is just past the closing
			// '|', so the whole span becomes one token. Without a star, a letter or '*' fence
			// returns -1, so "\verbatim" lexes as a control word. A missing closing fence also
			// returns -1.
			if (!this.source.startsWith("verb", this.i)) return -1;
			int delimiter = this.i + 4;
			final boolean star = delimiter < this.source.length() && this.source.charAt(delimiter) == '*';
			if (star) delimiter++;
			if (delimiter == this.source.length()) return -1;
			final char fence = this.source.charAt(delimiter);
			if (!star && (fence == '*' || fence >= 'a' && fence <= 'z' || fence >= 'A' && fence <= 'Z')) return -1;
			final int end = this.source.indexOf(fence, delimiter + 1);
			return end < 0 ? -1 : end + 1;
		}

		/** 控制空格：最多吞掉一个换行以及它前后的空格、回车和制表符。 */
		private void controlSpace() {
			// At most one newline is consumed, so in a blank line the second newline is left for a
			// whitespace token.
			if (this.source.charAt(this.i) == '\n') {
				this.i++;
			} else {
				while (this.i < this.source.length() && " \r\t".indexOf(this.source.charAt(this.i)) >= 0) this.i++;
				if (this.i < this.source.length() && this.source.charAt(this.i) == '\n') this.i++;
			}
			while (this.i < this.source.length() && " \r\t".indexOf(this.source.charAt(this.i)) >= 0) this.i++;
		}

		/** 一个字符连同紧随其后的组合变音符构成一个记号。 */
		private String unicodeAtom(int start) {
			// codePointAt keeps a valid surrogate pair together as one character, while a lone
			// surrogate falls in the rejected range.
			final int cp = this.source.codePointAt(this.i);
			/* 拒绝控制字符、孤立代理、私用区以及行/段分隔符。 */
			final boolean controlRange = cp < 0x20
				|| cp >= 0xD800 && cp <= 0xDFFF
				|| cp >= 0xE000 && cp <= 0xF8FF
				|| cp == 0x2028 || cp == 0x2029;
			if (controlRange)
				throw MathLexer.fail(this.source, start, this.i + Character.charCount(cp), "非法数学字符");
			this.i += Character.charCount(cp);
			while (this.i < this.source.length() && this.source.charAt(this.i) >= '\u0300' && this.source.charAt(this.i) <= '\u036F') this.i++;
			return this.source.substring(start, this.i);
		}
	}
	/**
	 * The failure token has empty text and covers start to end, the span of the rejected input.
	 */
	private static Failure fail(String source, int start, int end, String message) {
		return new Failure(new Token("", start, end, source), message);
	}
}
