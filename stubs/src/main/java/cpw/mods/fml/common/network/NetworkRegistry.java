// Stand-in for the host program's class: a plain replacement with only the members the project calls.
package cpw.mods.fml.common.network;

import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum NetworkRegistry {
    INSTANCE;

    private final Map<String, SimpleNetworkWrapper> channels = new ConcurrentHashMap<>();

    public SimpleNetworkWrapper newSimpleChannel(String name) {
        SimpleNetworkWrapper channel = new SimpleNetworkWrapper(name);
        if (channels.putIfAbsent(name, channel) != null) throw new IllegalStateException("channel exists: " + name);
        return channel;
    }
}
