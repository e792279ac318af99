package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.core.ledger.Ledger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Swaps one stack in one of the player's most-opened containers with a neighbouring slot.
 * Nothing is added or removed; the swap is recorded so it can be reverted, and logged.
 * Only closed chests and barrels are touched.
 */
public final class WrongSlotEvent extends HorrorEvent {
    public static final String ID = "wrong_slot";

    /** Containers to try per firing. */
    private static final int CANDIDATES = 4;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.CHANGE; }
    @Override public EventKind kind() { return EventKind.REAL; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 1; }
    @Override public int cooldownSeconds() { return 2700; }
    @Override public float tensionDelta() { return 3.0f; }
    @Override public float archetypeAffinity(ArchetypeModel.Blend b) { return b.affinity(1.0f, Archetype.KEEPER); }

    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public boolean canRun(EventContext ctx) {
        // Any recorded container in the player's current dimension.
        return ctx.ledger().habits().containers().stream()
                .anyMatch(c -> c.pos().dimension().equals(ctx.level().dimension()));
    }

    @Override
    public boolean run(EventContext ctx) {
        // Most-opened first; try a few loaded ones before giving up.
        List<Ledger.ContainerRecord> ranked = new ArrayList<>(ctx.ledger().habits().containers());
        // Sort a copy, so the ledger's own list keeps its order. The most-opened container comes
        // first.
        ranked.sort(Comparator.comparingInt(Ledger.ContainerRecord::opens).reversed());
        int tried = 0;
        for (var rec : ranked) {
            // The cap counts only loaded containers in this dimension. Skipped records don't use
            // up a try, but a failed moveOne does.
            if (tried >= CANDIDATES) break;
            if (!rec.pos().dimension().equals(ctx.level().dimension())) continue;
            BlockPos pos = rec.pos().pos();
            if (!ctx.level().isLoaded(pos)) continue;
            // Counted before the attempt, so an open, unloaded-for-edit or empty container still
            // uses one of the CANDIDATES tries.
            tried++;
            if (moveOne(ctx, pos)) return true;
        }
        return false;
    }

    /**
     * Tries the recorded containers inside the hearth, most-opened first, until one swap
     * succeeds.
     */
    static boolean tamperHome(EventContext ctx) {
        List<Ledger.ContainerRecord> ranked = new ArrayList<>(ctx.ledger().habits().containers());
        ranked.sort(Comparator.comparingInt(Ledger.ContainerRecord::opens).reversed());
        // Unlike run, there is no cap here, and loading is left to moveOne. Every home container
        // may be tried.
        for (var rec : ranked) {
            if (!rec.pos().dimension().equals(ctx.level().dimension())) continue;
            if (!ChangeKit.inHearth(ctx, rec.pos().pos())) continue;
            if (moveOne(ctx, rec.pos().pos())) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------

    static boolean eligible(ServerLevel level, BlockPos pos, BlockEntity be) {
        // Only an unopened chest, trapped chest or barrel qualifies, so no swap happens while
        // someone is viewing it. Any other block entity is refused.
        BlockEntityType<?> t = be.getType();
        if (t == BlockEntityType.CHEST || t == BlockEntityType.TRAPPED_CHEST) {
            return ChestBlockEntity.getOpenCount(level, pos) == 0;
        }
        if (t == BlockEntityType.BARREL) {
            BlockState st = level.getBlockState(pos);
            // The hasProperty guard keeps getValue from being called on a state without OPEN.
            return st.hasProperty(BarrelBlock.OPEN) && !st.getValue(BarrelBlock.OPEN);
        }
        return false;
    }

    /**
     * Swap one non-empty stack with a neighbouring slot. Loading, edit permission and
     * eligibility are checked here again.
     *
     * @return true once a swap has happened and been logged.
     */
    private static boolean moveOne(EventContext ctx, BlockPos pos) {
        ServerLevel level = ctx.level();
        // Checked again here because tamperHome never checks loading before calling in.
        if (!level.isLoaded(pos) || !ChangeKit.mayEdit(ctx, pos, true)) return false;
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null || !(be instanceof Container inv) || !eligible(level, pos, be)) return false;

        // Collect the filled slots.
        int size = inv.getContainerSize();
        List<Integer> filled = new ArrayList<>();
        for (int slot = 0; slot < size; slot++) {
            if (!inv.getItem(slot).isEmpty()) filled.add(slot);
        }
        if (filled.isEmpty()) return false;
        // The seed comes from the context's random, so slot order follows that stream.
        Collections.shuffle(filled, new Random(ctx.random().nextLong()));

        for (int from : filled) {
            int to = neighbour(inv, from, size, true, ctx);   // empty neighbor first
            // A neighbour holding the same item and components is never chosen, because that swap
            // would change nothing visible.
            if (to < 0) to = neighbour(inv, from, size, false, ctx); // else a different item
            if (to < 0) continue;

            ItemStack a = inv.getItem(from);
            ItemStack b = inv.getItem(to);
            // Both stacks were read before either write, so the swap neither adds nor removes
            // items.
            inv.setItem(to, a);
            inv.setItem(from, b);
            inv.setChanged();
            ctx.tryRealEdit();

            // The note: where the item began and where it went.
            ChangeData cd = ChangeData.get(ctx.server());
            // The revert keeps dimension, position and both slot numbers, enough to swap them back
            // later.
            cd.of(ctx.server(), ctx.player().getUUID()).addRevert(new ChangeData.Revert(
                    ChangeData.RevertKind.SLOT, level.dimension(), pos.immutable(),
                    pos.immutable(), 0, from, to, ctx.dayIndex()));
            cd.setDirty();
            ctx.logReal(TamperLog.Kind.SWAPPED_SLOT, pos,
                    BuiltInRegistries.ITEM.getKey(a.getItem()).getPath() + " " + from + ">" + to);
            // At most one swap per call, even if more filled slots could move.
            return true;
        }
        return false;
    }

    /** A neighbor slot of {@code from} (sharing its row, or its column), random among those
     * that qualify; slots outside 0..size-1 never appear. {@code onlyEmpty} restricts to empty
     * slots, otherwise any slot holding a *different* item qualifies. -1 if none. */
    private static int neighbour(Container inv, int from, int size, boolean onlyEmpty, EventContext ctx) {
        List<Integer> cand = new ArrayList<>();
        // Rows are assumed to be 9 wide. For example, slot 8 has no right neighbour and slot 9 has
        // no left one, so they are never paired.
        int col = from % 9;
        // The size check covers a shorter last row. In a 27-slot chest, slot 20 gets 21, 19 and
        // 11, but not 29.
        if (col < 8 && from + 1 < size) cand.add(from + 1);
        if (col > 0) cand.add(from - 1);
        if (from + 9 < size) cand.add(from + 9);
        if (from - 9 >= 0) cand.add(from - 9);
        Collections.shuffle(cand, new Random(ctx.random().nextLong()));
        ItemStack a = inv.getItem(from);
        for (int to : cand) {
            ItemStack b = inv.getItem(to);
            // The ternary binds looser than &&, so the non-empty branch needs both conditions.
            if (onlyEmpty ? b.isEmpty() : !b.isEmpty() && !ItemStack.isSameItemSameComponents(a, b)) return to;
        }
        return -1;
    }
}
