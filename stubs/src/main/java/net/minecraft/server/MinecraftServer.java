// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package net.minecraft.server;

import net.minecraft.server.management.ServerConfigurationManager;

public class MinecraftServer {
    private final ServerConfigurationManager players = new ServerConfigurationManager();

    public ServerConfigurationManager func_71203_ab() { return players; }
}
