/*
 * Caches the client's current world and connection as a Token and replaces it when either one
 * changes by identity. A generation counter numbers the connections. capture is synchronized, so
 * the cached token and the counter change together. GATE lets code that captured a token earlier
 * check that the token still matches the live session before it publishes a result.
 */
package club.jalsavex.qz_miner.client;

import club.jalsavex.qz_miner.client.toolswap.ClientAutoToolSwapPacketDispatch;

import net.minecraft.client.Minecraft;

/**
 * Identifies the client's current connection and world. capture() returns the same Token while
 * both stay the same, so callers compare tokens by identity to drop work from an older session.
 */
public final class ClientConnectionLifecycle {
    /**
     * A token is replaced, never changed, so a stale token can never again equal the current one.
     */
    private static Token current;
    private static long generation;

    /** A captured token stays active while it is the current one and its connection is up. */
    public static final ClientAutoToolSwapPacketDispatch.LifecycleGate GATE = new ClientAutoToolSwapPacketDispatch.LifecycleGate() {
        @Override
        public boolean isActive(Object capturedToken) {
            // Calling capture here refreshes the cache, so any change of world or connection since
            // the token was taken makes it inactive.
            return capturedToken instanceof Token token && token == capture() && token.isConnectionActive();
        }

        @Override
        public boolean publishIfCurrentAndActive(Object capturedToken, Runnable publication) {
            // The publication runs on the calling thread right after the check, and it is skipped
            // when the check fails.
            if (!isActive(capturedToken)) return false;
            publication.run();
            return true;
        }
    };

    private ClientConnectionLifecycle() {}

    public static synchronized Token capture() {
        Minecraft minecraft = Minecraft.func_71410_x();
        Object world = minecraft.field_71441_e;
        Object connection = minecraft.func_147114_u();
        if (current != null && current.world == world && current.connection == connection) return current;
        // Each new connection gets the next generation; a world change on the same one keeps it.
        if (current == null || current.connection != connection) generation++;
        // Example: the first connection gets generation 1 and a world change on it keeps 1. Losing
        // the connection (null) moves to 2, and the next connection gets 3.
        current = new Token(world, connection, generation);
        return current;
    }

    public static final class Token {
        private final Object world;
        private final Object connection;
        private final long connectionGeneration;

        private Token(Object world, Object connection, long connectionGeneration) {
            this.world = world;
            this.connection = connection;
            this.connectionGeneration = connectionGeneration;
        }

        public boolean isWorldActive() {
            return world != null;
        }

        public boolean isConnectionActive() {
            return connection != null;
        }

        public long connectionGeneration() {
            return connectionGeneration;
        }
    }
}
