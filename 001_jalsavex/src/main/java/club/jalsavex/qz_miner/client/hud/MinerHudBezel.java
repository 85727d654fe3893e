/*
 * Holds the vector geometry of the dial's round bezel, centered at (120, 120) with radii up to
 * 119, and paints it as a stack of filled and stroked layers. prepare must run before paint: it
 * tessellates every path into meshes at the given error tolerance and caches them, rebuilding only
 * when the tolerance changes. paint then emits one path command per mesh, back to front, each
 * colored from the palette or a fixed dark tone, scaled by one overall opacity, and placed through
 * the same fit transform and clip.
 */
package club.jalsavex.qz_miner.client.hud;

import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.geometry.SceneClipRegion;
import club.jalsavex.uilib.ui.scene.geometry.SceneMesh;
import club.jalsavex.uilib.ui.scene.geometry.ScenePath;
import club.jalsavex.uilib.ui.scene.geometry.SceneStroke;
import club.jalsavex.uilib.ui.scene.geometry.SceneTransform;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;
import club.jalsavex.uilib.ui.scene.paint.PaintCommand;
import club.jalsavex.uilib.ui.scene.paint.PaintPlanBuilder;

final class MinerHudBezel {
  /**
   * Shifted one unit down and half a unit wider than the rim, so a dark edge shows below it.
   */
  private static final ScenePath SHADOW =
      ScenePath.ellipse(120.0D, 121.0D, 119.0D, 119.0D);

  private static final ScenePath RIM =
      ScenePath.ellipse(120.0D, 120.0D, 118.5D, 118.5D);

  private static final ScenePath WELL =
      ScenePath.ellipse(120.0D, 120.0D, 116.0D, 116.0D);

  /**
   * The face radius of 101.5 leaves a well band between 101.5 and 116 around it.
   */
  private static final ScenePath FACE =
      ScenePath.ellipse(120.0D, 120.0D, 101.5D, 101.5D);

  private static final ScenePath EDGE =
      ScenePath.ellipse(120.0D, 120.0D, 118.0D, 118.0D);

  private static final ScenePath INNER =
      ScenePath.ellipse(120.0D, 120.0D, 102.0D, 102.0D);

  /**
   * 210° to 330° covers angles where sin is negative, so y stays below 120, which is the upper
   * half when y grows downward; BOTTOM's 30° to 150° is the mirror half.
   */
  private static final ScenePath TOP = arc(117.5D, 210.0D, 120.0D);

  private static final ScenePath BOTTOM = arc(117.5D, 30.0D, 120.0D);

  private static final ScenePath FACE_LIGHT = arc(101.0D, 210.0D, 120.0D);

  private static final SceneStroke HAIRLINE = new SceneStroke(1.1D);

  private static final SceneStroke HIGHLIGHT = new SceneStroke(1.5D);

  /**
   * Moves to the arc's start point first, so the path begins on the circle rather than joining
   * from elsewhere; e.g. radius 117.5 at 210° starts at (120 − 101.76, 120 − 58.75) = (18.24,
   * 61.25).
   */
  private static ScenePath arc(double radius, double startDegrees, double sweepDegrees) {
    double start = Math.toRadians(startDegrees);
    return ScenePath.builder()
        .moveTo(120.0D + Math.cos(start) * radius, 120.0D + Math.sin(start) * radius)
        .arc(
            120.0D,
            120.0D,
            radius,
            start,
            Math.toRadians(sweepDegrees))
        .build();
  }

  private SceneMesh shadow;

  private SceneMesh rim;

  private SceneMesh well;

  private SceneMesh face;

  private SceneMesh edge;

  private SceneMesh inner;

  private SceneMesh top;

  private SceneMesh bottom;

  private SceneMesh faceLight;

  /**
   * Starts at −1 so the first prepare with any other tolerance builds all meshes.
   */
  private double error = -1.0D;

  /**
   * Skips the rebuild when the tolerance is unchanged; error is written last, so it records the
   * tolerance the current meshes were built with.
   */
  void prepare(double nextError) {
    if (error == nextError) {
      return;
    }
    shadow = SHADOW.fillMesh(nextError);
    rim = RIM.fillMesh(nextError);
    well = WELL.fillMesh(nextError);
    face = FACE.fillMesh(nextError);
    edge = EDGE.strokeMesh(HAIRLINE, nextError);
    inner = INNER.strokeMesh(HAIRLINE, nextError);
    top = TOP.strokeMesh(HIGHLIGHT, nextError);
    bottom = BOTTOM.strokeMesh(HIGHLIGHT, nextError);
    faceLight = FACE_LIGHT.strokeMesh(HAIRLINE, nextError);
    error = nextError;
  }

  void paint(
      PaintPlanBuilder target,
      SceneClipRegion clip,
      SceneTransform fit,
      SceneAppearance.Palette palette,
      int accent,
      float opacity) {
    // Zero or negative opacity emits no commands at all.
    if (opacity <= 0.0F) {
      return;
    }

    // Order is paint order: each later layer covers the earlier ones, so the face sits over the
    // well and the strokes sit over the fills.
    draw(target, clip, fit, shadow, 0x70000000, opacity);
    draw(target, clip, fit, rim, MinerHudPalette.bezel(palette), opacity);
    draw(target, clip, fit, well, palette.background, opacity);
    draw(
        target,
        clip,
        fit,
        face,
        MinerHudPalette.face(palette, accent),
        opacity);
    draw(
        target,
        clip,
        fit,
        edge,
        SceneMotion.alpha(palette.text, palette.dark ? 0.20F : 0.24F),
        opacity);
    draw(
        target,
        clip,
        fit,
        top,
        SceneMotion.alpha(palette.text, palette.dark ? 0.38F : 0.42F),
        opacity);
    // The lower highlight uses a fixed translucent black independent of the palette.
    draw(target, clip, fit, bottom, 0x66000000, opacity);
    draw(
        target,
        clip,
        fit,
        inner,
        MinerHudPalette.track(palette),
        opacity);
    // The face light is far stronger on light palettes (0.65) than on dark ones (0.12).
    draw(
        target,
        clip,
        fit,
        faceLight,
        SceneMotion.alpha(palette.text, palette.dark ? 0.12F : 0.65F),
        opacity);
  }

  /**
   * Each command passes the layer color and the bezel opacity through SceneMotion.alpha and
   * applies the shared fit and clip.
   */
  private static void draw(
      PaintPlanBuilder target,
      SceneClipRegion clip,
      SceneTransform fit,
      SceneMesh mesh,
      int color,
      float opacity) {
    target.add(
        PaintCommand.path(
                mesh,
                null,
                SceneMotion.alpha(color, opacity))
            .withGeometry(fit, clip));
  }
}
