// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraftforge.client.event;

import cpw.mods.fml.common.eventhandler.Event;

public class RenderGameOverlayEvent extends Event {
    public final ElementType type;
    public final float partialTicks;

    public RenderGameOverlayEvent(ElementType type, float partialTicks) {
        this.type = type;
        this.partialTicks = partialTicks;
    }

    public enum ElementType { ALL }

    public static class Post extends RenderGameOverlayEvent {
        public Post(ElementType type, float partialTicks) { super(type, partialTicks); }
    }
}
