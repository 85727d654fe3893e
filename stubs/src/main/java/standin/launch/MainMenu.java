// Stand-in for the game's main menu: the loaded mods and how to reach their config screens.
package standin.launch;

import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.opengl.GL11;

/** Draws its text with the client's FontRenderer, as the game's menus do. */
final class MainMenu extends GuiScreen {
    @Override
    public boolean func_73868_f() { return false; }

    /** The menu takes the keys as the game does: F3+T refreshes the resources. */
    @Override
    public void func_146282_l() {
        Client.refreshOnF3T();
        super.func_146282_l();
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glColor4f(0.10F, 0.12F, 0.18F, 1F);
        GL11.glVertex2f(0, 0);
        GL11.glVertex2f(0, field_146295_m);
        GL11.glVertex2f(field_146294_l, field_146295_m);
        GL11.glVertex2f(field_146294_l, 0);
        GL11.glEnd();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        String title = "Minecraft 1.7.10";
        field_146289_q.func_85187_a(title, (field_146294_l - field_146289_q.func_78256_a(title)) / 2, 16, 0xFFFFFF, true);
        int y = 44;
        field_146289_q.func_85187_a("Mods", 20, y, 0xFFFF55, true);
        for (Mods.Container mod : Mods.list()) {
            y += 12;
            String line = mod.mod().name() + " " + mod.mod().version() + " \u00a77(" + mod.id() + ")";
            if (mod.guiFactory()[0] != null) line += " \u00a7a[Config: config " + mod.id() + "]";
            field_146289_q.func_85187_a(line, 28, y, 0xFFFFFF, false);
        }
        y += 20;
        field_146289_q.func_85187_a("Commands: config <modid>, screenshot <file>, quit", 20, y, 0xAAAAAA, false);
    }
}
