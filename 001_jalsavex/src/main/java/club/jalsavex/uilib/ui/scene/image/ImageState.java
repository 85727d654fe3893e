/*
 * Immutable snapshot of one load request: status, source, request number, the loaded content on
 * success, and a stage with diagnostic text. The factories fix the allowed combinations. loading
 * starts at stage load; uploading keeps the current source, request and content but moves to
 * upload; ready requires non-null content. failure maps the unsupported flag to UNSUPPORTED or
 * FAILED and carries no content.
 */
package club.jalsavex.uilib.ui.scene.image;

import java.util.Objects;

/** 图像加载状态的不可变快照。 */
public final class ImageState {

    public final Status status;
    public final ImageSource source;
    public final long request;
    public final ImageContent content;
    public final String stage;
    public final String diagnostic;
    private ImageState(Status status, ImageSource source, long request, ImageContent content, String stage, String diagnostic) {
        this.status = status;
        this.source = source;
        this.request = request;
        this.content = content;
        this.stage = stage;
        this.diagnostic = diagnostic;
    }
    public static ImageState loading(ImageSource source, long request) {
        return new ImageState(Status.LOADING, source, request, null, "load", "");
    }
    /** 保持源和内容，阶段标为上传中。 */
    public static ImageState uploading(ImageState current) {
        // Status stays LOADING; only the stage changes from load to upload.
        return new ImageState(Status.LOADING, current.source, current.request, current.content, "upload", "");
    }
    public static ImageState ready(ImageSource source, long request, ImageContent content) {
        return new ImageState(Status.READY, source, request, Objects.requireNonNull(content, "content"), "ready", "");
    }
    /** 失败或不支持状态；stage记录失败阶段。 */
    public static ImageState failure(ImageSource source, long request, boolean unsupported, String stage, String diagnostic) {
        return new ImageState(unsupported ? Status.UNSUPPORTED : Status.FAILED, source, request, null, stage, diagnostic);
    }

    public enum Status {
        LOADING, READY, FAILED, UNSUPPORTED
    }
}
