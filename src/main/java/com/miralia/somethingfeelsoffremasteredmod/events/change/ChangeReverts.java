package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.core.schedule.BlockEditBudget;
import com.miralia.somethingfeelsoffremasteredmod.world.props.PropTracker;

import java.util.Iterator;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reverts what the Change recorded for a player: clears its standing state,
 * removes the painting, lets {@link PropTracker} revert its props, then undoes
 * recorded edits whose chunks are loaded (props first: an edit's undo checks the
 * block is still as it left it, a prop's only that it is the same block). Edits
 * in unloaded chunks stay recorded for a later run.
 */
public final class ChangeReverts {

    private ChangeReverts() {
    }

    /** What was reverted, and how many edits still wait on unloaded chunks. */
    public record Result(int props, int edits, int pending) {
    }

    /** Undo every recorded edit and clear the Change state for {@code owner}. */
    public static Result revertAll(MinecraftServer server, UUID owner) {
        ChangeData data = ChangeData.get(server);
        ChangeData.PlayerChange state = data.of(server, owner);

        state.tallySigns.clear();
        state.tallyTakenDown = false;
        // Reset to MIN_VALUE, the same value the painting day gets below.
        state.tallyDay = Long.MIN_VALUE;
        SecondBedEvent.clear(state);
        state.stands.clear();
        // Remove the painting entity from whichever level holds it.
        if (state.painting != null) {
            // Only the entity UUID is stored, so every loaded level is searched.
            for (ServerLevel level : server.getAllLevels()) {
                Entity painting = level.getEntity(state.painting);
                if (painting != null) {
                    // discard() fires the level-leave event that ChangeTracker.onLeave passes to
                    // HearthPaintingEvent. Clearing first means the id is no longer recorded when
                    // that handler runs.
                    state.painting = null; // cleared before the entity is discarded
                    painting.discard();
                    break;
                }
            }
            // Also cleared when no loaded level holds the entity.
            state.painting = null;
            state.paintingRemoved = false;
            state.paintingDay = Long.MIN_VALUE;
        }

        int props = PropTracker.revertAll(server, owner);
        int edits = 0;
        int pending = 0;
        // Newest first, so stacked edits to one spot unwind in reverse order.
        Iterator<ChangeData.Revert> it = state.reverts.descendingIterator();
        while (it.hasNext()) {
            ChangeData.Revert r = it.next();
            ServerLevel level = server.getLevel(r.dimension());
            if (level == null) {
                it.remove(); // its level is gone; nothing can be undone there
                continue;
            }
            // Edits in unloaded chunks stay recorded for a later run.
            if (!level.isLoaded(r.from()) || !level.isLoaded(r.to())) {
                pending++;
                continue;
            }
            // The entry is removed whether or not undo succeeded. An edit whose world no longer
            // matches is dropped, not retried.
            if (undo(level, r)) edits++;
            it.remove();
        }
        if (state.betrayalLight != null) {
            state.betrayalLight = null;
        }

        data.setDirty();
        return new Result(props, edits, pending);
    }

    /** One undo against the live state. False when there was nothing to undo. */
    private static boolean undo(ServerLevel level, ChangeData.Revert r) {
        switch (r.kind()) {
            case MOVE -> {
                // Move the block back only if it still stands at 'to' and 'from' is empty.
                BlockState moved = Block.stateById(r.stateId());
                BlockState at = level.getBlockState(r.to());
                if (moved.isAir() || at.getBlock() != moved.getBlock()
                        || !level.getBlockState(r.from()).isAir()) {
                    return false;
                }
                // At this point the block at 'to' matches, so the live state there is moved back
                // with its current properties.
                BlockState back = at.getBlock() == moved.getBlock() ? at : moved;
                if (!back.canSurvive(level, r.from())) return false;
                // Flag 50 is 2+16+32: send to clients, skip neighbour shape updates, suppress
                // drops.
                level.setBlock(r.from(), back, BlockEditBudget.FLAGS);
                level.setBlock(r.to(), Blocks.AIR.defaultBlockState(), BlockEditBudget.FLAGS);
                return true;
            }
            case DOOR -> {
                // Close the door only if it is still a door and still open.
                BlockState lower = level.getBlockState(r.from());
                BlockState upper = level.getBlockState(r.from().above());
                // The upper half must also be a door, because OPEN is set on both halves.
                if (lower.getBlock() instanceof DoorBlock
                        && lower.getValue(DoorBlock.OPEN)
                        && upper.getBlock() instanceof DoorBlock) {
                    level.setBlock(r.from(), lower.setValue(DoorBlock.OPEN, false), BlockEditBudget.FLAGS);
                    level.setBlock(r.from().above(), upper.setValue(DoorBlock.OPEN, false), BlockEditBudget.FLAGS);
                    return true;
                }
                return false;
            }
            case SLOT -> {
                // Swap the two slots back while both are within the container.
                BlockEntity be = level.getBlockEntity(r.from());
                if (!(be instanceof Container container)
                        || r.slotFrom() >= container.getContainerSize()
                        || r.slotTo() >= container.getContainerSize()) return false;
                // Both stacks are read before either is written, so neither is lost in the swap.
                ItemStack atTo = container.getItem(r.slotTo());
                ItemStack atFrom = container.getItem(r.slotFrom());
                container.setItem(r.slotFrom(), atTo);
                container.setItem(r.slotTo(), atFrom);
                container.setChanged();
                return true;
            }
        }
        return false;
    }

    /** Recorded edits not yet undone. */
    public static int pendingEdits(MinecraftServer server, UUID owner) {
        return ChangeData.player(server, owner).reverts.size();
    }
}
