/*
 * Derives fixed layout settings for an array-like environment from its name, and returns null for
 * names that MathCommandCatalog does not list. Names are grouped by their unstarred base: names
 * ending in matrix, names ending in cases, array, darray and subarray, and the align, gather,
 * equation, CD and split family as the rest. A trailing star turns off inline auto-display and
 * automatic tags.
 */
package club.jalsavex.uilib.ui.scene.text.math;

/** Validated static array-family environment contract. */
final class MathEnvironmentSpec {
    final String name, style, separation, left, right; final boolean displayRequired, inlineAutoDisplay, addJot, outerSpacing, singleRow, tags, automaticTags; final double stretch; final int maxColumns;
    private MathEnvironmentSpec(String name, String style, String separation, String left, String right, boolean display, boolean autoDisplay, boolean jot, boolean outer, boolean single, boolean tags, boolean automatic, double stretch, int maxColumns) { this.name=name; this.style=style; this.separation=separation; this.left=left; this.right=right; displayRequired=display; inlineAutoDisplay=autoDisplay; addJot=jot; outerSpacing=outer; singleRow=single; this.tags=tags; automaticTags=automatic; this.stretch=stretch; this.maxColumns=maxColumns; }
    static MathEnvironmentSpec find(String name) {
        // Every "*" is removed to get the base name, but a name counts as starred only when it
        // ends with one.
        if (MathCommandCatalog.findEnvironment(name) == null) return null; String base=name.replace("*",""); boolean starred=name.endsWith("*");
        // Only the delimited variants set delimiters, and the match is case-sensitive, so Bmatrix
        // and bmatrix differ. smallmatrix switches to script style, small separation and half
        // stretch.
        if (base.endsWith("matrix")) { String left=null,right=null,style="text",separation="matrix"; double stretch=1; if(base.equals("pmatrix")){left="(";right=")";} if(base.equals("bmatrix")){left="[";right="]";} if(base.equals("Bmatrix")){left="{";right="}";} if(base.equals("vmatrix")){left="|";right="|";} if(base.equals("Vmatrix")){left="‖";right="‖";} if(base.equals("smallmatrix")){style="script";separation="small";stretch=.5;} return new MathEnvironmentSpec(name,style,separation,left,right,false,false,false,false,false,false,false,stretch,0); }
        // An r anywhere in the base moves the brace to the right side, so drcases gives display
        // style with "." on the left and "}" on the right.
        if (base.endsWith("cases")) { boolean r=base.contains("r"); return new MathEnvironmentSpec(name,base.startsWith("d")?"display":"text","cases",r?".":"{",r?"}":".",false,false,false,false,false,false,false,1.2,0); }
        // subarray uses script style, half stretch, a one-column limit and no outer spacing.
        if (base.equals("array") || base.equals("darray") || base.equals("subarray")) { boolean sub=base.equals("subarray"); return new MathEnvironmentSpec(name,sub?"script":(base.startsWith("d")?"display":"text"),sub?"subarray":"array",null,null,false,false,false,!sub,false,false,false,sub?.5:1,sub?1:0); }
        boolean aligned=base.equals("aligned")||base.equals("alignedat"), align=base.equals("align")||base.equals("alignat")||aligned||base.equals("split"), gathered=base.equals("gathered");
        String separation=align?(base.contains("at")?"alignat":"align"):base.equals("CD")?"CD":base.equals("equation")?"equation":"gather";
        // For example, align* gives align separation with tags and display required, but no inline
        // auto-display and no automatic tags. maxColumns is 1 for equation, 2 for split and 0
        // otherwise, and any other listed name falls to gather separation.
        boolean single=base.equals("equation"), tags=!aligned && !gathered && !base.equals("split") && !base.equals("CD"), display=!aligned && !gathered, inline=!starred && (base.equals("align")||base.equals("alignat")||base.equals("equation")||base.equals("gather")||base.equals("CD")), automatic=tags && !starred;
        return new MathEnvironmentSpec(name,"display",separation,null,null,display,inline,!single,false,single,tags,automatic,1,single?1:base.equals("split")?2:0);
    }
}
