/*
 * Chooses ARGB colors for the miner HUD from the active palette. Each mode has one dark and one
 * light color. The other helpers derive bezel, face, track, tick and highlight colors by blending
 * two palette colors channel by channel, always producing an opaque result.
 */
package club.jalsavex.qz_miner.client.hud;

import club.jalsavex.qz_miner.chain.mode.ChainMode;
import club.jalsavex.uilib.ui.scene.control.SceneAppearance;
import club.jalsavex.uilib.ui.scene.motion.SceneMotion;

/** Colors for the miner HUD. */
final class MinerHudPalette {
private MinerHudPalette() {}

/**
 * A null mode falls back to the muted color, and a mode without its own case falls back to the
 * text color.
 */
static int mode(ChainMode mode,SceneAppearance.Palette palette){
    if(mode==null)return palette.muted;
    switch(mode){case AREA:return palette.dark?0xFFFCD34D:0xFF925500;
        case SPECIAL:return palette.dark?0xFFC4B5FD:0xFF6D28D9;
        case INTERACT:return palette.dark?0xFF6EE7B7:0xFF047857;
        case CHAIN:return palette.dark?0xFF67E8F9:0xFF0E7490;
        default:return palette.text;}
}/** Mode color, slightly translucent on dark palettes. */
static int secondary(ChainMode mode,SceneAppearance.Palette palette){return SceneMotion.alpha(mode(mode,palette),palette.dark?0.90F:1.0F);}

/**
 * tint blends each RGB channel linearly and forces alpha to 0xFF; for example, black toward white
 * at 0.5 gives round(127.5)=128 per channel, or 0xFF808080. Tick level 3 uses the accent directly,
 * while levels 2 and 1 mix muted toward text, and any other level stays muted.
 */
static int subtitle(ChainMode mode,SceneAppearance.Palette palette){return tint(palette.muted,mode(mode,palette),0.32F);}static int bezel(SceneAppearance.Palette palette){return tint(palette.surface,palette.text,0.16F);}static int face(SceneAppearance.Palette palette,int accent){return tint(palette.surface,accent,palette.dark?0.045F:0.025F);}static int track(SceneAppearance.Palette palette){return tint(palette.surface,palette.muted,0.36F);}static int tick(SceneAppearance.Palette palette,int accent,int level){return level==3?accent:tint(palette.muted,palette.text,level==2?0.68F:level==1?0.30F:0F);}static int highlight(int color,SceneAppearance.Palette palette,float emphasis){return tint(color,palette.text,0.25F*emphasis);}private static int tint(int base,int ink,float amount){int red=Math.round(((base>>>16)&0xFF)*(1F-amount)+((ink>>>16)&0xFF)*amount);int green=Math.round(((base>>>8)&0xFF)*(1F-amount)+((ink>>>8)&0xFF)*amount);int blue=Math.round((base&0xFF)*(1F-amount)+(ink&0xFF)*amount);return 0xFF000000|(red<<16)|(green<<8)|blue;}

/** Warning accent color. */
static int warning(SceneAppearance.Palette palette){return palette.dark?0xFFFDBA74:0xFF9A3412;}
}
