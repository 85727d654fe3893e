// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.client.settings;

public class GameSettings {
    public boolean field_82882_x;
    public boolean field_74319_N;
    public String field_74363_ab = "en_US";
}
