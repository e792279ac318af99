// Stand-in for Minecraft's Explosion: a blast's centre, size, source and the blocks it destroys.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    @Nullable
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow;

    /**
     * The fire flag is accepted but not kept, so this stub never places fire.
     */
    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction interaction, List<BlockPos> toBlow) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = interaction;
        this.toBlow = new ArrayList<>(toBlow);
    }

    /** Removes the blown blocks, dropping their loot (all of it, or a 1/radius share when decaying). */
    public void finalizeExplosion(boolean spawnParticles) {
        // The spawnParticles argument is ignored: no particles or sound. TRIGGER_BLOCK also
        // removes blocks here, whereas the game only triggers them.
        if (!interactsWithBlocks() || !(level instanceof ServerLevel server)) return;
        for (BlockPos p : toBlow) {
            BlockState s = level.getBlockState(p);
            if (s.isAir()) continue;
            if (s.canDropFromExplosion(level, p, this)
                    && (blockInteraction != BlockInteraction.DESTROY_WITH_DECAY || level.random.nextFloat() < 1.0F / radius)) {
                LootParams.Builder params = new LootParams.Builder(server)
                        .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(p))
                        .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                        .withOptionalParameter(LootContextParams.THIS_ENTITY, source);
                for (ItemStack drop : s.getDrops(params)) Block.popResource(level, p, drop);
            }
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    public boolean interactsWithBlocks() { return blockInteraction != BlockInteraction.KEEP; }

    public List<BlockPos> getToBlow() { return toBlow; }

    public BlockInteraction getBlockInteraction() { return blockInteraction; }

    @Nullable
    public Entity getDirectSourceEntity() { return source; }

    public float radius() { return radius; }

    public Vec3 center() { return new Vec3(x, y, z); }

    public enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
