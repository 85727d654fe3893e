/*
 * Derives the text-drawing context from a captured one. Color is reset to white, and any raster
 * state gets blending forced on with fixed constants. A null raster state stays null.
 */
package club.jalsavex.uilib.host.client.font.context;

public final class StandardFontContext {
    private StandardFontContext() {}

    public static FontRenderContext from(FontRenderContext current) {
        FontRenderContext.MatrixState matrix=new FontRenderContext.MatrixState(current.state);
        FontRenderContext.RasterState r=current.rasterState;
        FontRenderContext.RasterState font=r==null?null:new FontRenderContext.RasterState(r,770,771,1,771,32774,32774);
        return new FontRenderContext(current,matrix,font);
    }
}
