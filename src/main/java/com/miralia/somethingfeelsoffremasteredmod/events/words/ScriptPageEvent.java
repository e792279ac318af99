package com.miralia.somethingfeelsoffremasteredmod.events.words;

import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;
import com.miralia.somethingfeelsoffremasteredmod.item.DocumentPlacement;
import com.miralia.somethingfeelsoffremasteredmod.item.ScriptPageWriter;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModBlocks;
import com.miralia.somethingfeelsoffremasteredmod.registry.ModItems;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Leaves a drafted script page on a nearby spike mark, else on the player's pillow, else (forced
 * only) in the inventory.
 */
public final class ScriptPageEvent extends HorrorEvent {

    public static final String ID = "script_page";

    /** Maximum distance between the player and a spike mark that can receive a page. */
    static final double SPIKE_RANGE = 96.0;

    @Override public String id()            { return ID; }
    @Override public EventFamily family()   { return EventFamily.WORDS; }
    @Override public EventKind kind()       { return EventKind.REAL; }
    @Override public EventTier tier()       { return EventTier.MINOR; }
    @Override public int minPhase()         { return 3; }
    @Override public int cooldownSeconds()  { return 0; }   // limited to once a day via usedToday
    @Override public boolean personal(EventContext ctx) { return true; }
    @Override public float tensionDelta()   { return +5.0f; }

    @Override
    public boolean canRun(EventContext ctx) {
        // A forced run skips the confirmation, the once-a-day rule and the check for somewhere to
        // place the page.
        if (ctx.forced()) return true;
        if (!ctx.confirmationDone() || ctx.usedToday(ID)) return false;
        // Needs somewhere to put the page: a nearby spike mark or the player's pillow.
        return spikeMark(ctx).isPresent() || DocumentPlacement.pillow(ctx.player()).isPresent();
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer p = ctx.player();
        // The page is drafted first but committed only once placed, so a failed placement records
        // nothing.
        ItemStack page = ScriptPageWriter.draft(p, ctx.random());

        boolean placed = false;
        Optional<GlobalPos> mark = spikeMark(ctx);
        if (mark.isPresent()) {
            ServerLevel level = p.server.getLevel(mark.get().dimension());
            // A dimension the server cannot resolve counts as not placed and falls through to the
            // pillow.
            placed = level != null && DocumentPlacement.lay(level, onTop(mark.get().pos()), page);
        }
        if (!placed) placed = DocumentPlacement.onPillow(p, page, ctx.forced()).isPresent();

        if (!placed && ctx.forced()) {   // a forced run always hands out the page
            DocumentPlacement.giveToInventory(p, page);
            placed = true;
        }
        if (placed) ScriptPageWriter.commit(p);
        return placed;
    }

    /**
     * Lays a page on top of the given block, re-checking that the page is still allowed today,
     * the chunk is loaded and the spot is unobserved.
     */
    public static boolean leaveAt(ServerPlayer p, ServerLevel level, BlockPos mark) {
        // A fresh, unforced context, so the daily and unobserved checks all apply.
        EventContext ctx = EventContext.of(p, false);
        if (!ctx.confirmationDone() || ctx.usedToday(ID)) return false;
        if (!level.isLoaded(mark) || !ctx.unobserved(mark)) return false;
        if (!DocumentPlacement.lay(level, onTop(mark), ScriptPageWriter.draft(p, ctx.random()))) return false;
        ScriptPageWriter.commit(p);
        // Marked only after the commit, so a failed lay leaves today's page still available.
        ctx.markUsedToday(ID);
        return true;
    }

    private static Vec3 onTop(BlockPos mark) {
        // Centre of the mark's block space, just above its base: (10, 64, -3) → (10.5, 64.1,
        // -2.5).
        return new Vec3(mark.getX() + 0.5, mark.getY() + 0.1, mark.getZ() + 0.5);
    }

    /**
     * The most recent logged spike mark near this player that is still intact, in this dimension,
     * within range, loaded, has no script page lying on it yet and is unobserved right now.
     */
    static Optional<GlobalPos> spikeMark(EventContext ctx) {
        ServerPlayer p = ctx.player();
        // Only the 64 most recent entries are scanned, and the first that passes wins.
        for (TamperLog.Entry e : ctx.tamperLog().recent(p.getUUID(), 64)) {
            if (e.kind() != TamperLog.Kind.SPIKE_MARK) continue;
            if (e.dimension() != p.level().dimension()) continue;
            BlockPos pos = e.pos();
            ServerLevel level = p.serverLevel();
            // Squared distance against 96² = 9216, avoiding a square root.
            if (pos.distToCenterSqr(p.position()) > SPIKE_RANGE * SPIKE_RANGE) continue;
            // Checked before the block state is read, so the scan reads only loaded chunks.
            if (!level.isLoaded(pos)) continue;
            if (!level.getBlockState(pos).is(ModBlocks.SPIKE_MARK.get())) continue;
            // The block inflated by 0.5 on each side; a page already lying there skips the mark,
            // so pages never stack.
            if (!level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(0.5),
                    it -> it.getItem().is(ModItems.SCRIPT_PAGE.get())).isEmpty()) continue;
            if (!ctx.unobserved(pos)) continue;
            // Stored as an immutable copy so later changes to the entry's position cannot move it.
            return Optional.of(GlobalPos.of(level.dimension(), pos.immutable()));
        }
        return Optional.empty();
    }
}
