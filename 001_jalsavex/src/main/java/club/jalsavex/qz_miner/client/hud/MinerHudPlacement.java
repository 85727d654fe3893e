/*
 * Converts between the HUD placement config keys and a SceneHudPlacement. read builds a placement
 * from a document, and defaults applies it to the schema defaults. updates produces the values to
 * write back for a new placement, keeping the stored scale when it is unchanged.
 */
package club.jalsavex.qz_miner.client.hud;

import club.jalsavex.qz_miner.config.QzMinerConfigSchema;
import club.jalsavex.uilib.ui.config.ConfigDocument;
import club.jalsavex.uilib.ui.config.ConfigKey;
import club.jalsavex.uilib.ui.scene.hud.SceneHudPlacement;

import java.util.LinkedHashMap;
import java.util.Map;

/** Reads a HUD placement from config and builds the config values for a new one. */
public final class MinerHudPlacement {
private MinerHudPlacement(){}

/**
 * The anchor is parsed with Enum.valueOf, so a stored name that matches no Anchor constant throws
 * IllegalArgumentException; the double scale is narrowed to float.
 */
public static SceneHudPlacement read(ConfigDocument document){
    return new SceneHudPlacement(SceneHudPlacement.Anchor.valueOf(document.get(QzMinerConfigSchema.HUD_ANCHOR)),document.get(QzMinerConfigSchema.HUD_OFFSET_X),document.get(QzMinerConfigSchema.HUD_OFFSET_Y),document.get(QzMinerConfigSchema.HUD_SCALE).floatValue());
}public static SceneHudPlacement defaults(){return read(ConfigDocument.defaults(QzMinerConfigSchema.SCHEMA));}

/**
 * LinkedHashMap keeps the order anchor, offset X, offset Y, scale. The baseline is read again only
 * so that the scale can be compared with its float form. Going through Float.toString turns 1.1f
 * into 1.1 rather than the widened 1.100000023841858.
 */
public static Map<ConfigKey<?>,Object> updates(ConfigDocument baseline,SceneHudPlacement placement){SceneHudPlacement initial=read(baseline);Map<ConfigKey<?>,Object> values=new LinkedHashMap<ConfigKey<?>,Object>();values.put(QzMinerConfigSchema.HUD_ANCHOR,placement.anchor.name());values.put(QzMinerConfigSchema.HUD_OFFSET_X,placement.offsetX);values.put(QzMinerConfigSchema.HUD_OFFSET_Y,placement.offsetY);values.put(QzMinerConfigSchema.HUD_SCALE,component(baseline,QzMinerConfigSchema.HUD_SCALE,initial.scale,placement.scale));return values;}

/** Keeps the stored value when the float is unchanged, otherwise uses the float's decimal form. */
private static Double component(ConfigDocument baseline,ConfigKey<Double> key,float initial,float current){return Float.compare(initial,current)==0?baseline.get(key):Double.valueOf(Float.toString(current));}
}
