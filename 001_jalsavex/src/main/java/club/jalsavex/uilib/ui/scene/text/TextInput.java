/*
 * Decodes raw input, either UTF-8 bytes or a Java string, into logical UTF-16 text and keeps, for
 * every UTF-16 unit, the span of raw source it came from. Malformed input becomes U+FFFD and is
 * recorded as an invalid source range. utf8 and string build a per-unit offset list through
 * append, and result passes it to the private constructor, which derives per-unit spans and one
 * segment per code point. fromMapped layers a further decoding over an existing input, maps it
 * back to the raw source, and checks that its segments tile that whole source.
 */
package club.jalsavex.uilib.ui.scene.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 文本输入结果。输入逻辑视图与真实来源双向映射。
 */
public final class TextInput {
    public final String text;          // 逻辑 UTF-16
    /**
     * The final entry is the total source length, and the second unit of a surrogate pair repeats
     * the pair's start offset.
     */
    private final int[] sourceOffsets; // 长度 text.length()+1
    private final List<InvalidRange> invalid;
    /**
     * BYTE when built by utf8 and UTF16 when built by string; fromMapped inherits the unit of its
     * source.
     */
    public final SourceUnit sourceUnit;
    private final int sourceLength;
    /**
     * From the first constructor, both halves of a surrogate pair get the start and end of their
     * whole code point; fromMapped supplies them directly.
     */
    private final int[] starts;
    private final int[] ends;
    /**
     * Kept sorted by sourceStart; fromMapped fails unless the segments cover the source with no
     * gaps or overlaps.
     */
    private final List<SourceSegment> segments;

    /**
     * 非法原始来源区间。
     */
    public static final class InvalidRange {
        public final int start;
        public final int end;
        /**
         * The range is half-open in source units, so a single bad byte at index 5 gives start 5
         * and end 6.
         */
        InvalidRange(int start,int end){this.start=start;this.end=end;}
    }

    /**
     * 文本输入使用的来源单位。
     */
    public enum SourceUnit { 
        /** UTF-16 字符单位。*/
        UTF16, 
        /** 字节单位。*/
        BYTE 
    }

    /**
     * 逻辑视图片段与来源范围。语法片段为零宽逻辑片段。
     */
    public static final class SourceSegment {
        /**
         * Both ranges are half-open; a syntax segment has logicalStart equal to logicalEnd yet
         * covers source that produced no logical text.
         */
        public final int logicalStart, logicalEnd, sourceStart, sourceEnd; public final boolean syntax;
        /**
         * 创建片段。
         *
         * @param logicalStart 逻辑起点。
         * @param logicalEnd 逻辑终点。
         * @param sourceStart 来源起点。
         * @param sourceEnd 来源终点。
         * @param syntax 是否为语法片段。
         */
        public SourceSegment(int logicalStart,int logicalEnd,int sourceStart,int sourceEnd,boolean syntax){if(logicalStart<0||logicalEnd<logicalStart||sourceStart<0||sourceEnd<sourceStart)throw new IllegalArgumentException("无效来源片段");this.logicalStart=logicalStart;this.logicalEnd=logicalEnd;this.sourceStart=sourceStart;this.sourceEnd=sourceEnd;this.syntax=syntax;}
    }

    private TextInput(String text,int[] sourceOffsets,List<InvalidRange> invalid,SourceUnit unit){
        // Walks by code point so paired units share spans. For the 4-byte UTF-8 sequence F0 9F 98
        // 80, sourceOffsets is [0,0,4]: starts is [0,0], ends is [4,4], and there is one segment
        // (0,2,0,4).
        this.text=text; this.sourceOffsets=sourceOffsets; this.sourceUnit=unit; this.sourceLength=sourceOffsets[text.length()]; this.starts=new int[text.length()]; this.ends=new int[text.length()]; ArrayList<SourceSegment> pieces=new ArrayList<>(); for(int i=0;i<text.length();){int n=i+Character.charCount(text.codePointAt(i)); for(int j=i;j<n;j++){starts[j]=sourceOffsets[i]; ends[j]=sourceOffsets[n];} pieces.add(new SourceSegment(i,n,sourceOffsets[i],sourceOffsets[n],false)); i=n;} this.segments=Collections.unmodifiableList(pieces); this.invalid=Collections.unmodifiableList(new ArrayList<>(invalid));
    }

    private TextInput(String text,int[] charStarts,int[] charEnds,int sourceLength,SourceUnit unit,List<InvalidRange> invalid,List<SourceSegment> pieces){
        // Rebuilds sourceOffsets from the per-unit starts plus sourceLength, so sourceOffset
        // agrees with sourceStart on every unit.
        this.text=text; this.starts=charStarts.clone(); this.ends=charEnds.clone(); this.sourceLength=sourceLength; this.sourceUnit=unit; this.sourceOffsets=new int[text.length()+1]; System.arraycopy(charStarts,0,sourceOffsets,0,charStarts.length); sourceOffsets[text.length()]=sourceLength; this.invalid=Collections.unmodifiableList(new ArrayList<>(invalid)); this.segments=Collections.unmodifiableList(new ArrayList<>(pieces));
    }

    /**
     * 返回逻辑字符来源起点。
     *
     * @param logicalOffset 逻辑偏移。
     * @return 来源起点。
     */
    public int sourceStart(int logicalOffset){return starts[logicalOffset];}
    /**
     * 返回逻辑字符来源终点。
     *
     * @param logicalOffset 逻辑偏移。
     * @return 来源终点。
     */
    public int sourceEnd(int logicalOffset){return ends[logicalOffset];}
    /**
     * 返回逻辑边界左侧来源。
     *
     * @param logicalBoundary 逻辑边界。
     * @return 来源偏移。
     */
    public int sourceLeft(int logicalBoundary){return logicalBoundary==0?0:ends[logicalBoundary-1];}
    /**
     * 返回逻辑边界右侧来源。
     *
     * @param logicalBoundary 逻辑边界。
     * @return 来源偏移。
     */
    public int sourceRight(int logicalBoundary){return logicalBoundary==text.length()?sourceLength:starts[logicalBoundary];}
    /**
     * 返回按来源顺序排列的双向来源片段序列。
     *
     * @return 不可变来源片段。
     */
    public List<SourceSegment> sourceSegments(){return segments;}

    /**
     * 基于既有来源映射创建逻辑映射副本。
     *
     * @param source 来源输入。
     * @param text decode 后的逻辑文本。
     * @param logicalStarts 每个逻辑字符在来源文本中的起点。
     * @param logicalEnds 每个逻辑字符在来源文本中的终点。
     * @param syntaxSegments 语法片段。
     * @return 派生输入。
     */
    public static TextInput fromMapped(TextInput source,String text,int[] logicalStarts,int[] logicalEnds,List<SourceSegment> syntaxSegments){
        // Offsets in logicalStarts and logicalEnds index source.text and are mapped through source
        // to raw offsets. Each code point needs a non-empty span after the previous one that does
        // not cut a surrogate pair in source.text. A span equal to the previous one is merged into
        // the previous segment. Example: source.text "x\\n" (3 units), text "x" plus newline,
        // starts [0,1], ends [1,3] gives segments (0,1,0,1) and (1,2,1,3).
        if(logicalStarts.length!=text.length()||logicalEnds.length!=text.length())throw new IllegalArgumentException("来源数组长度错误"); int[] sourceStarts=new int[text.length()]; int[] sourceEnds=new int[text.length()]; ArrayList<SourceSegment> pieces=new ArrayList<>(); int lastOriginalStart=-1,lastOriginalEnd=0; for(int i=0;i<text.length();){int n=i+Character.charCount(text.codePointAt(i)); int sourceStart=logicalStarts[i],sourceEnd=logicalEnds[i]; boolean sharedErrorSpan=sourceStart==lastOriginalStart&&sourceEnd==lastOriginalEnd; if((sourceStart<lastOriginalEnd&&!sharedErrorSpan)||sourceEnd<=sourceStart||sourceEnd>source.text.length()||sourceStart>0&&Character.isLowSurrogate(source.text.charAt(sourceStart))||sourceEnd<source.text.length()&&Character.isLowSurrogate(source.text.charAt(sourceEnd))) throw new IllegalArgumentException("来源非单调或切代理对"); for(int j=i;j<n;j++){ if(logicalStarts[j]!=sourceStart||logicalEnds[j]!=sourceEnd) throw new IllegalArgumentException("代理对必须共享完整来源"); sourceStarts[j]=source.sourceStart(sourceStart); sourceEnds[j]=source.sourceEnd(sourceEnd-1);} if(sharedErrorSpan){SourceSegment last=pieces.remove(pieces.size()-1); pieces.add(new SourceSegment(last.logicalStart,n,last.sourceStart,last.sourceEnd,false));} else pieces.add(new SourceSegment(i,n,sourceStarts[i],sourceEnds[i],false)); lastOriginalStart=sourceStart; lastOriginalEnd=sourceEnd; i=n;}
        // The source bounds of a syntax gap index source.text; sourceRight and sourceLeft widen
        // them to raw offsets. For source.text with quotes around "a", gaps (0,0,0,1) and
        // (1,1,2,3) cover the two quote characters.
        for(SourceSegment segment:syntaxSegments){ if(!segment.syntax||segment.logicalStart!=segment.logicalEnd||segment.logicalEnd>text.length()||segment.sourceEnd>source.text.length())throw new IllegalArgumentException("无效syntax gap"); pieces.add(new SourceSegment(segment.logicalStart,segment.logicalEnd,source.sourceRight(segment.sourceStart),source.sourceLeft(segment.sourceEnd),true)); }
        // After sorting, each segment must begin where the previous one ended and the last must
        // end at sourceLength. The quote example reaches 0, then 1, 2 and 3, matching a source
        // length of 3.
        pieces.sort((a,b)->Integer.compare(a.sourceStart,b.sourceStart)); int reach=0; for(SourceSegment p:pieces){ if(p.sourceStart!=reach)throw new IllegalArgumentException("来源片段需完整且不重叠"); reach=p.sourceEnd;} if(reach!=source.sourceLength)throw new IllegalArgumentException("来源片段未完整覆盖输入"); return new TextInput(text,sourceStarts,sourceEnds,source.sourceLength,source.sourceUnit,source.invalid,pieces);
    }

    /**
     * 将 UTF-16 边界映射到原始输入字节或代码单元边界。
     *
     * @param utf16Boundary 逻辑边界。
     * @return 原始来源边界。
     */
    public int sourceOffset(int utf16Boundary){return sourceOffsets[utf16Boundary];}
    /**
     * 返回原始非法区间。
     *
     * @return 原始非法区间。
     */
    public List<InvalidRange> invalidRanges(){return invalid;}

    /**
     * 解析UTF-8字节输入并记录非法区间。
     *
     * @param input 输入字节。
     * @return 文本输入。
     */
    public static TextInput utf8(byte[] input){
        // Lead bytes C0, C1 and F5 to FF, and stray continuation bytes, each become one U+FFFD.
        // The second-byte checks reject overlong forms, surrogates and values above U+10FFFF. A
        // short sequence consumes only the bytes accepted so far: E4 B8 41 gives U+FFFD with range
        // [0,2), then 'A' from byte 2.
        Objects.requireNonNull(input,"source"); StringBuilder out=new StringBuilder(); List<Integer> map=new ArrayList<>(); List<InvalidRange> ranges=new ArrayList<>(); int i=0;
        while(i<input.length){int start=i,b=input[i]&0xff,len=b<0x80?1:b>=0xC2&&b<=0xDF?2:b>=0xE0&&b<=0xEF?3:b>=0xF0&&b<=0xF4?4:0; if(len==0){append(out,map,0xFFFD,start);ranges.add(new InvalidRange(i,++i));continue;} if(len==1){append(out,map,b,start);i++;continue;} int cp=b&(len==2?0x1F:len==3?0x0F:0x07),j=1; while(j<len&&i+j<input.length){int c=input[i+j]&0xff; if(c<0x80||c>0xBF)break; if(j==1&&((b==0xE0&&c<0xA0)||(b==0xED&&c>=0xA0)||(b==0xF0&&c<0x90)||(b==0xF4&&c>=0x90)))break; cp=(cp<<6)|(c&0x3F); j++;} i+=j; if(j!=len){append(out,map,0xFFFD,start);ranges.add(new InvalidRange(start,i));} else append(out,map,cp,start);} map.add(input.length); return result(out,map,ranges,SourceUnit.BYTE);
    }
    /**
     * 解析原始 Java 字符串输入。
     *
     * @param input 输入文本。
     * @return 文本输入。
     */
    public static TextInput string(String input){
        // A valid surrogate pair is kept whole; a lone high or low surrogate becomes U+FFFD with a
        // one-unit invalid range.
        Objects.requireNonNull(input,"source"); StringBuilder out=new StringBuilder(); List<Integer> map=new ArrayList<>(); List<InvalidRange> ranges=new ArrayList<>(); for(int i=0;i<input.length();){char c=input.charAt(i);int start=i; if(Character.isHighSurrogate(c)&&i+1<input.length()&&Character.isLowSurrogate(input.charAt(i+1))){append(out,map,Character.toCodePoint(c,input.charAt(i+1)),start);i+=2;} else if(Character.isSurrogate(c)){append(out,map,0xFFFD,start);ranges.add(new InvalidRange(i,++i));} else {append(out,map,c,start);i++;}} map.add(input.length()); return result(out,map,ranges,SourceUnit.UTF16);
    }
    /**
     * Adds the start offset twice for a supplementary code point so that map stays index-aligned
     * with the UTF-16 units in out.
     */
    private static void append(StringBuilder out,List<Integer> map,int cp,int start){out.appendCodePoint(cp); map.add(start); if(cp>0xFFFF)map.add(start);}
    /**
     * Expects map to already end with the source length, giving text.length()+1 entries.
     */
    private static TextInput result(StringBuilder out,List<Integer> map,List<InvalidRange> ranges,SourceUnit unit){int[] a=new int[map.size()]; for(int i=0;i<a.length;i++)a[i]=map.get(i); return new TextInput(out.toString(),a,ranges,unit);}
}
