// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.server.integrated;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
}
