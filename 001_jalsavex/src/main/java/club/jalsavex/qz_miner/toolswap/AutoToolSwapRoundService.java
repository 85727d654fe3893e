package club.jalsavex.qz_miner.toolswap;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.entity.player.EntityPlayerMP;

/** Numbers the auto-tool-swap rounds of each player on the server. */
public final class AutoToolSwapRoundService {
    private final AtomicLong lastRoundId = new AtomicLong();
    private final Map<UUID, Round> rounds = new ConcurrentHashMap<>();

    /** Starts a new round for the player entity and returns its id, which is never 0. */
    public long beginRound(UUID playerId, EntityPlayerMP player) {
        long id = lastRoundId.incrementAndGet();
        rounds.put(playerId, new Round(id, player));
        return id;
    }

    /** 0 when the player has no round, or it was begun by another entity (e.g. before a relog). */
    public long currentRoundId(UUID playerId, EntityPlayerMP player) {
        Round round = rounds.get(playerId);
        return round == null || round.player.get() != player ? 0L : round.id;
    }

    private static final class Round {
        final long id;
        final WeakReference<EntityPlayerMP> player;

        Round(long id, EntityPlayerMP player) {
            this.id = id;
            this.player = new WeakReference<>(player);
        }
    }
}
