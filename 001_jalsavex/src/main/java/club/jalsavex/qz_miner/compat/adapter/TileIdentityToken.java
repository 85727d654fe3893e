package club.jalsavex.qz_miner.compat.adapter;

/** What a TileIdentityCompatAdapter captures of a tile entity's identity. */
public interface TileIdentityToken {
}
