/*
 * Public entry point that delegates raster-state capture to the package-private
 * LwjglFontContextCapture.captureRaster.
 */
package club.jalsavex.uilib.host.client.font.context;

public final class HostRasterCapture {
    private HostRasterCapture() {}
    public static FontRenderContext.RasterState capture(LwjglFontContextCapture.RasterQueries queries) {
        return LwjglFontContextCapture.captureRaster(queries);
    }
}
