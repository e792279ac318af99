package com.miralia.somethingfeelsoffremasteredmod.events.change;

import com.miralia.somethingfeelsoffremasteredmod.config.ServerConfig;
import com.miralia.somethingfeelsoffremasteredmod.core.descent.ActivityTracker;
import com.miralia.somethingfeelsoffremasteredmod.core.director.Archetype;
import com.miralia.somethingfeelsoffremasteredmod.core.director.ArchetypeModel;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventContext;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventFamily;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventKind;
import com.miralia.somethingfeelsoffremasteredmod.core.director.EventTier;
import com.miralia.somethingfeelsoffremasteredmod.core.director.HorrorEvent;
import com.miralia.somethingfeelsoffremasteredmod.core.illusion.TamperLog;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * while_you_were_away — the player has been AFK for at least {@link #AFK_SECONDS} seconds
 * ({@link ActivityTracker}). They are turned around and nudged to a nearby spot, their
 * hotbar slot changes, and at home a chest or door may be tampered with. Sometimes a mark
 * is placed ahead of them, otherwise an understudy stands further along their new facing.
 */
public final class WhileYouWereAwayEvent extends HorrorEvent {

    public static final String ID = "while_you_were_away";

    /** How long the player must be AFK. */
    public static final int AFK_SECONDS = 180;

    /** Distance along the new facing where the understudy is placed. */
    private static final int UNDERSTUDY_DISTANCE = 30;

    @Override public String id() { return ID; }
    @Override public EventFamily family() { return EventFamily.CHANGE; }
    @Override public EventKind kind() { return EventKind.REAL; }
    @Override public EventTier tier() { return EventTier.MINOR; }
    @Override public int minPhase() { return 3; }
    /**
     * 7200 seconds is two hours.
     */
    @Override public int cooldownSeconds() { return 7200; }
    @Override public boolean whileAfk() { return true; }                    // runs while the player is AFK
    @Override public float tensionDelta() { return 8.0f; }
    @Override public float archetypeAffinity(ArchetypeModel.Blend blend) {
        return blend.affinity(1.0f, Archetype.KEEPER);
    }
    @Override public boolean personal(EventContext ctx) { return true; }

    @Override
    public boolean canRun(EventContext ctx) {
        ServerPlayer p = ctx.player();
        // Forcing skips only the AFK time; the state checks below still apply.
        if (!ctx.forced() && ActivityTracker.afkSeconds(p) < AFK_SECONDS) return false;
        // Alive, on the ground, free-standing and not in a container screen.
        if (!p.isAlive() || !p.onGround() || p.isPassenger() || p.isSleeping()
            || p.isInWater() || p.isInLava() || p.isFallFlying()
            || p.containerMenu != p.inventoryMenu
            || !ServerConfig.tamperingEnabled()) return false;
        BlockPos feet = p.blockPosition();
        // Forcing skips the ghost light and the check for other players watching.
        if (ctx.forced()) return true;                                      // admin override
        return !ctx.ghostLightProtects(feet)
            && !ChangeKit.othersSee(p);
    }

    @Override
    public boolean run(EventContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = ctx.level();
        BlockPos feet = player.blockPosition();
        // Turned around, and moved to a standable spot at most one block up or down
        // (staying in place if there is none).
        float yaw = Mth.wrapDegrees(player.getYRot() + 180.0f);
        // Spots more than one block up or down are rejected, and the player then stays at their
        // feet.
        BlockPos dest = ChangeKit.standableNear(level, feet, 1, 2, ctx.random(), null)
            .filter(pos -> Math.abs(pos.getY() - feet.getY()) <= 1).orElse(feet);
        // Pitch 0 gives a flat unit vector along the new yaw.
        Vec3 facing = Vec3.directionFromRotation(0.0f, yaw);
        boolean edited = false;
        // At home: chest or door tampering, in random order; one failing doesn't block the other.
        if (ctx.atHome() && ctx.homeTamperingStarted()) {
            boolean preferChest = ctx.random().nextBoolean();
            // With ||, the second edit is tried only if the first fails, so at most one home edit
            // happens.
            edited = preferChest
                ? WrongSlotEvent.tamperHome(ctx) || DoorAjarEvent.openAtHome(ctx)
                : DoorAjarEvent.openAtHome(ctx) || WrongSlotEvent.tamperHome(ctx);
        }
        boolean faced = false;
        // After confirmation: sometimes a mark a few blocks ahead of the new facing.
        if (ctx.confirmationDone() && ctx.random().nextBoolean()) {
            BlockPos ahead = BlockPos.containing(Vec3.atBottomCenterOf(dest).add(facing.scale(3.0)));
            BlockPos mark = SpikeMarkEvent.settle(level, ahead);
            if (mark != null && Math.abs(mark.getY() - dest.getY()) <= 2
                    && SpikeMarkEvent.placeMark(ctx, mark, player.getDirection().getOpposite(), 1.5)) {
                faced = true;
                edited = true;
            }
        }
        if (!faced) {
            // Otherwise an understudy further along the new facing, looking back at the player.
            BlockPos stand = ground(level,
                BlockPos.containing(Vec3.atBottomCenterOf(dest).add(facing.scale(UNDERSTUDY_DISTANCE))));
            if (stand != null) {
                Vec3 standPt = Vec3.atBottomCenterOf(stand);
                // Yaw from the understudy back toward the destination, so it faces the player.
                float back = ChangeKit.yawTo(standPt, Vec3.atBottomCenterOf(dest));
                faced = ChangeHooks.understudyStands(player,
                    GlobalPos.of(level.dimension(), stand), back, 1200);
            }
        }
        switchSlot(ctx);
        ChangeKit.place(player, dest, yaw, player.getXRot());
        if (!edited) ctx.tryRealEdit();                                     // nothing real committed
        ctx.logReal(TamperLog.Kind.PLAYER_MOVED, dest, id());
        // Always true: the turn, move and slot change happen even if no block edit or understudy
        // did.
        return true;
    }

    /**
     * Selects another hotbar slot: the one holding the favourite tool if it isn't already
     * selected, otherwise a random different slot.
     */
    private static void switchSlot(EventContext ctx) {
        ServerPlayer player = ctx.player();
        Inventory inv = player.getInventory();
        Optional<ResourceLocation> tool = ctx.ledger().habits().favoriteTool();
        int chosen = -1;
        if (tool.isPresent()) {
            for (int s = 0; s < Inventory.getSelectionSize(); s++) {
                ItemStack stack = inv.getItem(s);
                if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(tool.get())) {
                    chosen = s;
                    break;
                }
            }
        }
        // With a 9-slot hotbar, nextInt(8) + 1 is an offset from 1 to 8, never 0, so the slot
        // always changes. E.g. selected 7, offset 3 gives 10 mod 9 = 1.
        if (chosen < 0 || chosen == inv.selected) {
            // Any other hotbar slot is a change.
            chosen = Math.floorMod(inv.selected + 1 + ctx.random().nextInt(Inventory.getSelectionSize() - 1),
                Inventory.getSelectionSize());
        }
        ChangeKit.selectSlot(player, chosen);
    }

    /** First standable spot in the column, searching up to 8 blocks above and below. */
    @Nullable
    private static BlockPos ground(ServerLevel level, BlockPos column) {
        // Only the start of the column is checked for loading; a spot up to 8 blocks away is used
        // without its own check.
        if (!level.isLoaded(column)) return null;
        // Tries 0, +1, -1, +2, -2 up to ±8, so the nearest spot wins and above beats below at
        // equal distance.
        for (int dy = 0; dy <= 8; dy++) {
            BlockPos up = column.above(dy);
            if (ChangeKit.standable(level, up)) return up;
            if (dy > 0 && ChangeKit.standable(level, column.below(dy))) return column.below(dy);
        }
        return null;
    }
}
