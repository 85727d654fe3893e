// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.gui;

public class FontRenderer {
    public int field_78288_b = 9;
    private int[] field_78285_g = new int[32];
    private boolean field_78293_l;
    private boolean field_78294_m;

    protected void enableAlpha() {}

    protected void setColor(float r, float g, float b, float a) {}
}
