/*
 * Computes where fitted image content lands inside a layout box, as an immutable rectangle in
 * scene coordinates that can be shifted by integer offsets.
 */
package club.jalsavex.uilib.ui.scene.image;

import club.jalsavex.uilib.ui.scene.layout.LayoutBox;

/** 图像适配后的场景坐标矩形。 */
public final class ImagePlacement {

    public final ImageContent content;
    public final float x, y, width, height;
    private ImagePlacement(ImageContent content, float x, float y, float width, float height) {
        this.content = content;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
    public ImagePlacement translated(int dx, int dy) {
        return new ImagePlacement(content, x + dx, y + dy, width, height);
    }

    /** 按声明布局盒适配图像；Kind不改变适配语义。 */
    public static ImagePlacement fit(ImageContent content, LayoutBox box, ImageOptions options) {
        float w = content.width;
        float h = content.height;
        if (options.fit == ImageOptions.Fit.STRETCH) {
            w = box.width; h = box.height;
        } else if (options.fit != ImageOptions.Fit.NATIVE) {
            // Example: 100x50 content in a 200x200 box gives CONTAIN scale min(2,4)=2 and a size
            // of 200x100, and with alignY 0.5 the y offset is (200-100)*0.5=50. COVER takes
            // max(2,4)=4, which gives 400x200 and overflows the box.
            float scale = options.fit == ImageOptions.Fit.COVER
                    ? Math.max(box.width / w, box.height / h)
                    : Math.min(box.width / w, box.height / h);
            w *= scale; h *= scale;
        }
        return new ImagePlacement(content, box.x + (box.width - w) * options.alignX, box.y + (box.height - h) * options.alignY, w, h);
    }

}
