package com.miralia.somethingfeelsoffremasteredmod.world.props;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Keeps tracked props consistent with block drops, breaks, explosions, pistons and placements.
 *
 * <p>A tracked prop that still matches its record drops nothing of its own; a SWAP prop with a
 * non-air original drops the original block's loot instead.
 */
@EventBusSubscriber(modid = "miralia")
public final class PropDrops {
    private PropDrops() {
    }

    /**
     * A prop painting destroyed at this position and tick, so its dropped painting item can be suppressed.
     */
    private record Removed(ResourceKey<Level> dimension, Vec3 pos, long gameTime) {
    }

    /**
     * Static, server-thread state. It is cleared on server stop so entries never carry into
     * another server in the same process.
     */
    private static final List<Removed> REMOVED_PAINTINGS = new ArrayList<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(BlockDropsEvent event) {
        ServerLevel level = event.getLevel();
        // forget() runs before the match check, so the record is cleared whether or not the drops
        // are replaced.
        PropData.Entry entry = PropTracker.forget(level, event.getPos());
        if (entry == null) return;
        if (!entry.matches(event.getState())) {
            /*
             * The block here no longer matches the record; forget() has cleared it, and the
             * vanilla drops are left untouched.
             */
            return;
        }

        // LOWEST priority lets this run after other handlers, so their added drops are removed as
        // well.
        event.getDrops().clear();
        event.setDroppedExperience(0);

        /*
         * Only SWAP props with a non-air original drop the original block's loot.
         */
        if (entry.kind() != PropKind.SWAP || entry.originalState().isAir()) return;

        /*
         * The original block's drops, as if broken by the same breaker with the same tool.
         */
        List<ItemStack> original = net.minecraft.world.level.block.Block.getDrops(entry.originalState(), level, event.getPos(), null, event.getBreaker(), event.getTool());
        /*
         * When that loot is empty, fall back to the original block's own item where safe.
         */
        if (original.stream().allMatch(ItemStack::isEmpty) && ownItemBack(entry.originalState(), event.getState())) {
            // Stands in for empty loot with a single item of the original block.
            original = List.of(new ItemStack(entry.originalState().getBlock().asItem()));
        }
        Vec3 c = Vec3.atCenterOf(event.getPos());
        for (ItemStack stack : original) {
            if (stack.isEmpty()) continue;
            ItemEntity item = new ItemEntity(level, c.x, c.y, c.z, stack);
            item.setDefaultPickUpDelay();
            event.getDrops().add(item);
        }
    }

    /** @return true when dropping the entry's own item back can't be double-dropping the other half. */
    static boolean ownItemBack(BlockState original, BlockState broken) {
        // Same block as broken is excluded because the vanilla loot already covered it. Two-half
        // blocks and beds are excluded because the other half can drop the item too.
        return !original.is(broken.getBlock())
                && original.getBlock().asItem() != net.minecraft.world.item.Items.AIR
                && !original.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && !original.hasProperty(BlockStateProperties.BED_PART);
    }

    /**
     * Breaks that produce no drops (creative mode, or a block the player can't harvest) still
     * untrack the prop.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        if (event.isCanceled() || player == null || !(event.getLevel() instanceof ServerLevel level)) return;
        // Survival breaks that can harvest reach onDrops(), which forgets the prop. Only the
        // no-drop breaks are handled here.
        if (!player.getAbilities().instabuild && event.getState().canHarvestBlock(level, event.getPos(), player)) return;
        PropTracker.forget(level, event.getPos());
    }

    /**
     * Props are taken out of the explosion's block list and cleared here, dropping the original
     * block's blast loot for SWAP props. Props that no longer match their record are handed back
     * to the explosion.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        Explosion explosion = event.getExplosion();
        // && binds tighter than ||, so only server-level DESTROY or DESTROY_WITH_DECAY blasts
        // continue. Other interactions leave props alone.
        if (!(event.getLevel() instanceof ServerLevel level)
                || explosion.getBlockInteraction() != Explosion.BlockInteraction.DESTROY
                && explosion.getBlockInteraction() != Explosion.BlockInteraction.DESTROY_WITH_DECAY) return;

        java.util.List<BlockPos> props = new java.util.ArrayList<>();
        for (BlockPos pos : event.getAffectedBlocks()) {
            if (PropTracker.isProp(level, pos)) props.add(pos);
        }
        if (props.isEmpty()) return;
        // Props are pulled out before the explosion destroys its block list, so vanilla gives them
        // no blast drops.
        event.getAffectedBlocks().removeAll(props);
        for (BlockPos pos : props) {
            PropData.Entry entry = PropTracker.forget(level, pos);
            BlockState state = level.getBlockState(pos);
            // Without a record or with air here, the position stays out of the explosion.
            if (entry == null || state.isAir()) continue;
            if (!entry.matches(state)) {
                /*
                 * No longer the recorded block: let the explosion destroy it normally.
                 */
                event.getAffectedBlocks().add(pos);
                continue;
            }
            if (entry.kind() == PropKind.SWAP && !entry.originalState().isAir()) {
                for (ItemStack stack : blastLoot(level, pos, entry.originalState(), explosion)) net.minecraft.world.level.block.Block.popResource(level, pos, stack);
            }
            // UPDATE_ALL sends block updates and syncs the change to clients.
            level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_ALL);
        }
    }

    private static java.util.List<ItemStack> blastLoot(ServerLevel level, BlockPos pos, BlockState original, Explosion explosion) {
        if (!original.canDropFromExplosion(level, pos, explosion)) return java.util.List.of();
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, net.minecraft.world.phys.Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, explosion.getDirectSourceEntity());
        // EXPLOSION_RADIUS is supplied only for decaying blasts. Loot conditions that read it see
        // no radius for plain DESTROY.
        if (explosion.getBlockInteraction() == Explosion.BlockInteraction.DESTROY_WITH_DECAY) {
            params.withParameter(LootContextParams.EXPLOSION_RADIUS, explosion.radius());
        }
        return original.getDrops(params);
    }

    /**
     * A prop entry pushed by a piston, from its old position to its new one.
     */
    private record Carried(BlockPos from, BlockPos to, PropData.Entry entry) {
    }

    private record PistonMove(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension, BlockPos piston, long gameTime, List<Carried> carried) {
    }

    /** Piston moves recorded in the current tick, awaiting their post event. */
    private static final List<PistonMove> PISTON_MOVES = new ArrayList<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPistonPre(PistonEvent.Pre event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        // A move whose post event never arrived is discarded at the next pre event on a later
        // tick.
        PISTON_MOVES.removeIf(m -> m.gameTime() != level.getGameTime()); // drop moves recorded on earlier ticks
        PistonStructureResolver resolver = event.getStructureHelper();
        if (resolver == null || !resolver.resolve()) return;
        List<Carried> carried = new ArrayList<>();
        for (BlockPos pos : resolver.getToPush()) {
            // The destination is one step in the push direction.
            PropTracker.get(level, pos).ifPresent(entry -> carried.add(new Carried(pos.immutable(), pos.relative(resolver.getPushDirection()), entry)));
        }
        if (!carried.isEmpty()) PISTON_MOVES.add(new PistonMove(level.dimension(), event.getPos().immutable(), level.getGameTime(), carried));
    }

    /** Transfer only what provably travelled: the block that answers at the new address is the block we pushed. */
    @SubscribeEvent
    public static void onPistonPost(PistonEvent.Post event) {
        if (PISTON_MOVES.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) return;
        for (java.util.Iterator<PistonMove> it = PISTON_MOVES.iterator(); it.hasNext(); ) {
            PistonMove move = it.next();
            // Moves are matched on dimension and piston position, and only the first match is
            // consumed.
            if (move.dimension() != level.dimension() || !move.piston().equals(event.getPos())) continue;
            it.remove();
            List<Carried> moving = new ArrayList<>();
            for (Carried c : move.carried()) {
                /*
                 * The new position must hold a moving block carrying a matching state, and the
                 * old position must still hold the same entry.
                 */
                if (!(level.getBlockEntity(c.to()) instanceof PistonMovingBlockEntity travelling)
                        || travelling.isSourcePiston()
                        || travelling.getMovedState().isAir()
                        || !c.entry().matches(travelling.getMovedState())
                        || PropTracker.get(level, c.from()).orElse(null) != c.entry()) continue;
                moving.add(c);
            }
            /*
             * Forget all old positions first, then carry the entries to the new ones.
             */
            for (Carried c : moving) PropTracker.forget(level, c.from());
            for (Carried c : moving) PropTracker.carry(level, c.to(), c.entry());
            return;
        }
    }

    /**
     * A player placing a block at a prop position untracks it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled()
                || !(event.getEntity() instanceof Player)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        PropTracker.forget(level, event.getPos());
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        // Only destroying removals of tagged paintings count; unloads are ignored.
        if (entity instanceof Painting && entity.getTags().contains(PropTracker.PAINTING_TAG)
                && event.getLevel() instanceof ServerLevel level
                && entity.getRemovalReason() != null && entity.getRemovalReason().shouldDestroy()) {
            // Pruning before adding keeps the list to the current and previous tick.
            prune(level.getGameTime());
            REMOVED_PAINTINGS.add(new Removed(level.dimension(), entity.position(), level.getGameTime()));
        }
    }

    /** Cancels the painting item dropped by a prop painting destroyed in the same tick nearby. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Items loaded from disk are not fresh drops.
        if (REMOVED_PAINTINGS.isEmpty() || event.loadedFromDisk()
                || !(event.getEntity() instanceof ItemEntity item)
                || !item.getItem().is(Items.PAINTING)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        Iterator<Removed> it = REMOVED_PAINTINGS.iterator();
        while (it.hasNext()) {
            Removed r = it.next();
            if (r.gameTime() == now && r.dimension() == level.dimension()
                    && r.pos().distanceToSqr(item.position()) <= 4.0) {
                it.remove();
                event.setCanceled(true);
                return;
            }
        }
    }

    private static void prune(long now) {
        // For example, at now 100 the entries from ticks 99 and 100 are kept.
        REMOVED_PAINTINGS.removeIf(r -> now - r.gameTime() > 1L);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        REMOVED_PAINTINGS.clear();
        PISTON_MOVES.clear();
    }
}
