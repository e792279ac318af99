package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.registry.ModDimensions;
import com.miralia.somethingfeelsoffremasteredmod.world.hearth.HearthDoor;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Game-event listeners for the Change layer: remembers torches and doors players
 * place, notices tally-board signs being broken, and forwards sleep, entity
 * interaction and painting removal to the events that handle them.
 */
@EventBusSubscriber(modid = "miralia")
public final class ChangeTracker {

    private ChangeTracker() {
    }

    /**
     * Remember a torch or door a player placed outside the Wings dimension. Doors
     * are remembered by their lower half.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled()
                || !(event.getEntity() instanceof ServerPlayer player)
                || player.isSpectator()
                || !(event.getLevel() instanceof ServerLevel level)
                || ModDimensions.isWings(level)) {
            return;
        }
        BlockState state = event.getPlacedBlock();
        BlockPos pos = event.getPos();
        boolean torch = ChangeKit.isTorch(state);
        boolean door = HearthDoor.isDoor(state);
        if (!torch && !door) return;
        ChangeData data = ChangeData.get(player.server);
        ChangeData.PlayerChange change = data.of(player.server, player.getUUID());
        if (torch) {
            change.remember(change.torches,
                    GlobalPos.of(level.dimension(), pos.immutable()), ChangeData.MAX_TORCHES);
        } else {
            // An upper half maps to the block below, so a door is stored once under its lower half
            // whichever half is reported.
            final BlockPos lower = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                    ? pos.below() : pos.immutable();
            change.remember(change.doors,
                    GlobalPos.of(level.dimension(), lower), ChangeData.MAX_DOORS);
        }
        data.setDirty();
    }

    /**
     * A broken wall sign that belongs to any player's tally board: online owners
     * are told directly, offline owners get the board marked as taken down.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only wall signs are checked against tally boards.
        if (!event.getState().is(BlockTags.WALL_SIGNS)) return;
        final GlobalPos sign = GlobalPos.of(level.dimension(), event.getPos().immutable());
        final ChangeData data = ChangeData.get(level.getServer());
        // Every player's data is checked, so a sign on several boards is reported to each owner.
        for (Map.Entry<UUID, ChangeData.PlayerChange> e : data.all().entrySet()) {
            if (TallyBoardEvent.isBoard(e.getValue(), sign)) {
                final ServerPlayer owner = level.getServer().getPlayerList().getPlayer(e.getKey());
                if (owner != null) {
                    TallyBoardEvent.takenDown(owner, event.getPos());
                } else {
                    // Offline owners are only flagged here. The flag is saved with the data.
                    e.getValue().tallyTakenDown = true;
                    data.setDirty();
                }
            }
        }
    }

    /** Forwarded to {@link SecondBedEvent}. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCanSleep(CanPlayerSleepEvent event) {
        SecondBedEvent.onCanSleep(event);
    }

    /** Server-side entity interactions are forwarded to {@link PetIgnoresEvent}. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // The client-side copy of the event is skipped, so PetIgnoresEvent only sees server
        // interactions.
        if (event.getLevel().isClientSide()) return;
        PetIgnoresEvent.onInteract(event);
    }

    /**
     * A tagged prop painting that leaves a server level for good is reported to
     * {@link HearthPaintingEvent}.
     */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        final Entity entity = event.getEntity();
        if (!(entity instanceof Painting)
                || !entity.getTags().contains(PropTracker.PAINTING_TAG)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        final Entity.RemovalReason reason = entity.getRemovalReason();
        // Chunk unloads and dimension changes have reasons that do not destroy, so only real
        // removals are reported.
        if (reason == null || !reason.shouldDestroy()) return;
        HearthPaintingEvent.onPaintingDestroyed(level.getServer(), entity.getUUID());
    }

}
