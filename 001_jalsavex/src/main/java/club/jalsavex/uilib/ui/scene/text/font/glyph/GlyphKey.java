/*
 * Immutable identity of one glyph raster: font source by reference, size, glyph index and raster
 * style; it keys the rasterizer's pending queue, bitmap cache and failure map.
 */
package club.jalsavex.uilib.ui.scene.text.font.glyph;

import club.jalsavex.uilib.ui.scene.text.TextLayout;
import club.jalsavex.uilib.ui.scene.text.font.FontSource;
import club.jalsavex.uilib.ui.scene.text.font.nativefont.GlyphRasterStyle;

import java.util.Objects;

/** 字形光栅化的稳定身份，也是重试与精确取消所用的键。 */
public final class GlyphKey {
    /**
     * All fields are final, so hash is computed once in the constructor and reused on every map
     * lookup.
     */
    public final FontSource source; public final float size; public final int glyphId; public final GlyphRasterStyle rasterStyle; private final int hash;
    public GlyphKey(FontSource source,float size,int glyphId){this(source,size,glyphId,GlyphRasterStyle.NORMAL);}
    /**
     * Rejects non-finite or non-positive sizes and negative glyph ids; the hash mixes the same
     * four parts equals compares, using identityHashCode because sources match by reference.
     */
    public GlyphKey(FontSource source,float size,int glyphId,GlyphRasterStyle rasterStyle){this.rasterStyle=Objects.requireNonNull(rasterStyle,"rasterStyle");this.source=Objects.requireNonNull(source,"source");if(!Float.isFinite(size)||size<=0||glyphId<0)throw new IllegalArgumentException("无效字形身份");this.size=size;this.glyphId=glyphId;hash=31*(31*(31*System.identityHashCode(source)+Float.floatToIntBits(size))+glyphId)+rasterStyle.hashCode();}
    /** 从排版结果中的字形构建键。 */
    public static GlyphKey of(TextLayout.Glyph g){return new GlyphKey(g.source,g.size,g.glyphId,g.rasterStyle);} 
    /**
     * Sizes are compared by bit pattern to agree with the bit-based hash, and two distinct
     * FontSource objects never match even if their contents are equal.
     */
    @Override public boolean equals(Object o){if(this==o)return true;if(!(o instanceof GlyphKey))return false;GlyphKey k=(GlyphKey)o;return source==k.source&&Float.floatToIntBits(size)==Float.floatToIntBits(k.size)&&glyphId==k.glyphId&&rasterStyle.equals(k.rasterStyle);}    @Override public int hashCode(){return hash;}
    @Override public String toString(){return source+"/"+size+"/"+glyphId+"/"+rasterStyle;}
}
