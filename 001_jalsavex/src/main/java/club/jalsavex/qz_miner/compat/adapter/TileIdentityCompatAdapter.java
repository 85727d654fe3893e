/*
 * Contract for adapters that check tile entity support and capture an identity token.
 */
package club.jalsavex.qz_miner.compat.adapter;

import net.minecraft.tileentity.TileEntity;

public interface TileIdentityCompatAdapter {

    boolean isAvailable();

    boolean supports(TileEntity tileEntity);

    TileIdentityToken capture(TileEntity tileEntity);
}
